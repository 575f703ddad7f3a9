/*
 * Builds and prints a TESTAPP demo license. runDemo creates a liman environment, reads the TESTAPP
 * key pair, and prints the key pair, version and host id. It then loads fixed specs into a blank
 * license and prints that license as text, as a key and in printed form. The static block loads
 * the native library first, because every liman call depends on it.
 */
import com.baroks.liman.SWIGTYPE_p_LIMENV;
import com.baroks.liman.SWIGTYPE_p_LIMLIC;
import com.baroks.liman.liman;

public class ex1
{
    /**
     * Lower-cased so the contains("win") test matches names such as "Windows 10" whatever their
     * case.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Loads the native library by name from the library path. If that fails, it falls back to
     * files under LIMAN_ROOT, trying the Linux path and then the macOS one. If the macOS load also
     * fails, that UnsatisfiedLinkError escapes the initializer and the class fails to initialize.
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
                // With no LIMAN_ROOT, only this message is printed and class initialization
                // completes without the library loaded.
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

    /**
     * Returns 1 if either key file can't be read and 0 otherwise; failures after the keys are
     * printed but do not stop the run.
     */
    private static int runDemo()
    {
   // One-element array so that liman calls which return a handle can also hand back a status code.
   int[] status = new int[1];
   StringBuffer pValue = new StringBuffer(1024);
   StringBuffer qValue = new StringBuffer(1024);
   StringBuffer nValue = new StringBuffer(1024);

   SWIGTYPE_p_LIMENV limenv = liman.lim_create_env(2048, 256,status);

   System.out.print("Reading public key..");
   // Key paths are resolved against the working directory, so the demo has to run from a directory
   // whose parent holds keys.
   if ((status[0] = liman.lim_read_public_key(limenv,"../keys/TESTAPP/TESTAPP_public.key")) != 0) //read public key
   {
      System.out.printf("\nError %d: %s\n", status[0], liman.lim_errmsg(limenv,status[0]));
      return 1;
   }

   System.out.println("ok");
   System.out.print("Read private key..");
   if ((status[0] = liman.lim_read_private_key(limenv,"../keys/TESTAPP/TESTAPP_private.key")) != 0)//read private key
   {
      System.out.printf("\nError %d: %s\n", status[0], liman.lim_errmsg(limenv,status[0]));
      return 1;
   }
   System.out.println("ok");
   status[0] = liman.lim_get_keypair(limenv,pValue,qValue,nValue);
   
   System.out.println("P:"+pValue);
   System.out.println("Q:"+qValue);
   System.out.println("N:"+nValue);
   

   StringBuffer str = new StringBuffer(2048);
   StringBuffer hidden = new StringBuffer(2048);

   // The five placeholder characters give the buffer length 5, so setCharAt at indexes 0 to 4 is
   // valid; on a shorter buffer it would throw StringIndexOutOfBoundsException.
   StringBuffer features = new StringBuffer("     ");

   
   features.setCharAt(0, (char)15);
   features.setCharAt(1, (char)1);
   features.setCharAt(2, (char)22);
   features.setCharAt(3, (char)31);
   features.setCharAt(4, (char)1);
   
    hidden.setLength(0);

   
    status[0] = liman.lim_get_verstr(hidden);
    System.out.printf("LIMAN %s\n", hidden.toString());
    hidden.setLength(0);
    status[0] = liman.lim_get_hostid(hidden,9);
    System.out.printf("HOSTID: %s\n", hidden.toString());
    System.out.println();
    System.out.println("---------------------------------");
    System.out.println(" Setting up encryption engine   :");
    System.out.println("---------------------------------");
    // One-element array holding the license handle that every later license call uses.
    SWIGTYPE_p_LIMLIC[] piptr = new SWIGTYPE_p_LIMLIC[1];
    piptr[0] = liman.lim_create_lic(limenv, status); // create an empty license instance

   // A failure here is only printed; the code goes on with the handle as returned.
   if(status[0] != 0){
    System.out.printf( "Error %d: %s\n", status[0], liman.lim_errmsg(limenv,status[0]) );
   }

   System.out.println("Create a blank license instance");

   String productid = "TESTAPP";
   // Platform LIMPLAT_WIN32X86 and type LIMTYPE_EDUCATIONAL match what testapp checks: it reports
   // any other platform as LIMERR_INVALID_PLATFORM and prints an educational note for this type.
   int platformid =  liman.LIMPLAT_WIN32X86;
   int majorversion = 1;
   int minorversion = 0;
   int sizeid =  liman.LIMSIZE_STANDARD;
   int typeid =  liman.LIMTYPE_EDUCATIONAL;
   int releaseid = 1;
   int optionid =  liman.LIMPAR_NONE;
   String options = features.toString();
   String serialno = "SN123456";
   // str first receives the UUID, which is copied into uuid on the next line, and is then reused
   // below for the license text.
   liman.lim_gen_uuid(limenv,1031,str); // generate a uuid
   String uuid = str.toString();
   StringBuffer hostid = new StringBuffer(255);
   // The host id read here is the one passed to lim_load_lic and printed after it.
   status[0] = liman.lim_get_hostid(hostid, 9);

   status[0] = liman.lim_load_lic( piptr[0],
                       productid ,                                        // product-id
                                       platformid,                                        // platform-id
                                       majorversion,                                        // major-version
                                       minorversion,                                        // minor-version
                                       sizeid,                                        // size-id
                                       typeid,                                        // type-id
                                       releaseid,                                        // release-id
                                       optionid,                                        // option-id
                                       options ,                                      // options
                                       serialno,                                    // serialno
                                       uuid,                                    // uuid
                                       hostid.toString(),                                    // hostid
                                       "mka",                                        // license-id
                                       9);                

   if(status[0] != 0){
    System.out.printf( "Error %d: %s\n", status[0], liman.lim_errmsg(limenv,status[0]) );
   }

   System.out.printf("Loaded license specs for HOSTID: %s",  hostid.toString());
   System.out.println(  " (UUID: " + liman.lim_canonical_uuid(uuid) + ")" );
   System.out.println(piptr);

   // Writes the license into str; lim_print_lic below writes into the same buffer, and each result
   // is printed before the next call.
   status[0] = liman.lim_copy_lic2str(piptr[0], str);

   System.out.println( str.toString());

   String licKey = liman.lim_get_lickey(piptr[0] );
   System.out.println();
   System.out.println("-----------------------");
   System.out.println(" Encrypted license    :");
   System.out.println("-----------------------");
   System.out.println( "License key: " + licKey );   
   status[0] = liman.lim_print_lic( piptr[0], str);
   System.out.println( str.toString() );

   // After deletion, piptr[0] is only printed and is not passed to liman again.
   status[0] = liman.lim_delete_lic(piptr[0] );

   System.out.println("ptr:"+piptr[0]);
   return 0;    
    }

    public static void main(String[] args)
    {
        runDemo();
    }


}
