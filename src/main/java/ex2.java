/*
 * Prints host and version details from liman, then hides a fixed string in a bitmap and reads it
 * back. main requires three paths, stores them in static fields, echoes them and calls run on the
 * same thread. run reuses one StringBuffer for every text result, creates the environment used for
 * error messages, and deletes it at the end.
 */
import com.baroks.liman.SWIGTYPE_p_LIMENV;
import com.baroks.liman.liman;

public class ex2 implements Runnable
{
    private static String szLicenseKeyFile;
    private static String szPublicKeyFile;
    private static String szPrivateKeyFile;

    private static String OS = System.getProperty("os.name").toLowerCase();
    
    /**
     * Same native-library loading as in ex1: by name first, then from LIMAN_ROOT using the Linux
     * path and then the macOS path.
     */
    static
    {
        try {
            if( OS.contains("win") ) {
                System.loadLibrary("libliman_sdk");
            } else {
                System.loadLibrary("liman_sdk");
            }
        } catch( UnsatisfiedLinkError e ) {
            String limanRoot = System.getenv("LIMAN_ROOT");
            if( null == limanRoot ) {
                System.out.println("Error: LIMAN_ROOT environment variable is not defined.. ");
            } else {

                try {
                    System.load(limanRoot + "/lib/linux64x86/libliman_sdk.so");
                } catch( UnsatisfiedLinkError e2 ) {
                    System.load(limanRoot + "/lib/osx64x86/libliman_sdk.jnilib");
                    
                }
            }
        }
    }

    public static void main(String[] args) 
    {
	// Fewer than three arguments prints the usage line and returns before any liman call.
	if( args.length < 3 ) {
	    System.out.println("usage: ex2 licenseKeyFile publicKeyFile privateKeyFile");
	    return;
	}
	szLicenseKeyFile = args[0];
	szPublicKeyFile = args[1];
	szPrivateKeyFile = args[2];

	System.out.printf("licenseKeyFile : %s\n", szLicenseKeyFile );
	System.out.printf("publicKeyFile  : %s\n", szPublicKeyFile );
	System.out.printf("privateKeyFile : %s\n", szPrivateKeyFile );

	ex2 testex2 = new ex2();

	testex2.run();
    }

    public void run() 
    {	

	// The buffer is emptied before each call, so it starts blank for every value it receives.
	StringBuffer buf = new StringBuffer(255);
	buf.setLength(0);
	liman.lim_get_verstr(buf);
	System.out.println("version : " + buf.toString());

	buf.setLength(0);
	liman.lim_get_cpuid(buf);
	System.out.println("cpuid   : " + buf.toString());
    
        buf.setLength(0);
        liman.lim_get_macid(buf,0);
        System.out.println("macid   : " + buf.toString());
    
        buf.setLength(0);
        liman.lim_get_hostid(buf,13);
        System.out.println("hostid  : " + buf.toString());
        buf.setLength(0);
    
	// One-element arrays act as out parameters: lim_get_verkey writes each version part into index
	// 0.
	int major[] = new int[1];
	int minor[] = new int[1];
	int release[] = new int[1];
	int revision[] = new int[1];
	int status[] = new int[1];

	liman.lim_get_verkey(major, minor, release, revision, buf );
	System.out.println(buf.toString());
	System.out.println("Major     : " + major[0]);
	System.out.println("Minor     : " + minor[0]);
	System.out.println("Release   : " + release[0]);
	System.out.println("Revision  : " + revision[0]);

	SWIGTYPE_p_LIMENV  limenv;         /* environment structure */

	status[0] = liman.LIM_OK;

	// If creation fails, the message is printed and run continues.
	limenv = liman.lim_create_env(2048,256,status);
	if( status[0] != liman.LIM_OK ) {
	    buf.setLength(0);
	    liman.lim_get_errmsg(limenv,status[0], buf);
	    System.out.println( "Error " + status[0] + ":" + buf.toString() );
	}

	System.out.println("Encode the string 'JAVA_SECRETS' into " + 
			   "linux.bmp and save it as linux_new.bmp" );
	// lim_st_encode reads ../data/linux.bmp and writes ../data/linux_new.bmp; the decode below
	// reads that new file, so it must follow a successful encode.
	status[0] = liman.lim_st_encode("../data/linux.bmp", 
				   "JAVA_SECRETS",
				   "../data/linux_new.bmp");


	if( status[0] != liman.LIM_OK ) {
	    System.out.println( "Error " + status[0] + ":" + 
				liman.lim_errmsg(limenv,status[0]) );
	}
	
	System.out.println("Decode text hidden in linux_new.bmp and display" );
	// The decoded result is printed only when status comes back as LIM_OK.
	String result = liman.lim_st_decode("../data/linux_new.bmp", null,
					    status );	
	if( status[0] != liman.LIM_OK ) {
	    System.out.println( "Error " + status[0] + ":" + 
				liman.lim_errmsg(limenv,status[0]) );
	} else {
	    System.out.printf( "\nHidden Secret: %s\n\n", result );	    
	}


        /* clean up */
	liman.lim_delete_env(limenv); 

    }    
}
