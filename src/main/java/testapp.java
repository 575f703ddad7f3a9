/*
 * Checks a license file for the product named on the command line and reports what that license
 * allows. main puts a product id and a license file path into static fields and calls run. run
 * creates an environment, reads that product's public key and builds a license from the file,
 * stopping early only when the license is not verified. It then compares product, size, platform
 * and type, lists the sort features set in slot 0, and calls the three app functions that test
 * slot-1 features. onError prints the message for any nonzero status but never stops the run.
 */
import com.baroks.liman.SWIGTYPE_p_LIMENV;
import com.baroks.liman.SWIGTYPE_p_LIMLIC;
import com.baroks.liman.liman;

/**
 * Checks a TESTAPP license file against the application's sorting and
 * application function features.
 */
public class testapp  implements Runnable
{

    /**
     * Set once by main before run reads them.
     */
    private static String szLicFile;
    private static String szProduct;
    private static String szPublicKeyFile;
    private static String szPrivateKeyFile;


    /**
     * Slot numbers passed as the second argument of lim_has_feature: sort features live in slot 0
     * and app-function features in slot 1.
     */
    private static  int slotIdSorting =0; // testapp license model has sorting functions representing slot-0 in binary map
    private static  int slotIdAppFunc =1; // testapp license model has more functions representing slot-1 in binary map

    private static String OS = System.getProperty("os.name").toLowerCase();



    /**
     * Same loading as in ex1 and ex2: by name first, then from LIMAN_ROOT, trying the Linux file
     * before the macOS one.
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




   /********************************************

    Test application functions are below.
    Each returns LIMERR_NOT_SUPPORTED unless the license has its feature.

   *********************************************/

   public int Quick_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use quick sort function here
        if( 0 == liman.lim_has_feature(limlic, slotIdSorting,  liman.LIMOPT_FEATURE_0)) {
			// The sort gates map Quick, Merge, Heap, Insertion, Intro, Block, Shell and Bubble to
			// FEATURE_0 through FEATURE_7 of slot 0, the same pairs that run reports near its end.
			// These gates treat any nonzero lim_has_feature result as present, while run's report
			// needs a positive one.
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}

    public int Merge_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use merge sort function here
        if( 0 == liman.lim_has_feature(limlic, slotIdSorting,  liman.LIMOPT_FEATURE_1)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}

		return 0;
	}

    public int Heap_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use Heap sort function here
        if( 0 == liman.lim_has_feature(limlic, slotIdSorting,  liman.LIMOPT_FEATURE_2)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}

    public int Insertion_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use Insertion sort function here
        if( 0 == liman.lim_has_feature(limlic, slotIdSorting,  liman.LIMOPT_FEATURE_3)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}

	public int Intro_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use Intro sort function here
        if( 0 == liman.lim_has_feature(limlic,  slotIdSorting, liman.LIMOPT_FEATURE_4)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}

    public int Block_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use Block sort function here
        if( 0 == liman.lim_has_feature(limlic,  slotIdSorting,  liman.LIMOPT_FEATURE_5)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}

    public int Shell_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use Shell sort function here
        if( 0 == liman.lim_has_feature(limlic,  slotIdSorting,  liman.LIMOPT_FEATURE_6)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}

    public int Bubble_Sort( SWIGTYPE_p_LIMLIC limlic, int[] status)
	{
        // use Bubble sort function here
        if( 0 == liman.lim_has_feature(limlic,  slotIdSorting, liman.LIMOPT_FEATURE_7)) {
			return liman.LIMERR_NOT_SUPPORTED;
		}
		return 0;
	}


    /*
       These are user functions, enabled by features in the application function slot.
     */

    public int app_function0( SWIGTYPE_p_LIMLIC limlic )
	{
        // Needs both FEATURE_0 and FEATURE_1 of slot 1. With only FEATURE_0 and FEATURE_4 set,
        // this returns LIMERR_NOT_SUPPORTED while app_function1 and app_function2 return 0.
        if( ( 0 != liman.lim_has_feature( limlic,slotIdAppFunc, liman.LIMOPT_FEATURE_0)) &&
			( 0 != liman.lim_has_feature( limlic,slotIdAppFunc, liman.LIMOPT_FEATURE_1))) {
			System.out.println("app_function0 is allowed with existing license");
			return 0;
		}
		System.out.println("app_function0 is not allowed with existing license");
		return liman.LIMERR_NOT_SUPPORTED;
	}

    public int app_function1( SWIGTYPE_p_LIMLIC limlic )
	{
        // Needs only FEATURE_0 of slot 1, the one bit all three app functions share.
        if( 0 == liman.lim_has_feature( limlic, slotIdAppFunc,  liman.LIMOPT_FEATURE_0)) {
			System.out.println("app_function1 is not allowed with existing license");
			return liman.LIMERR_NOT_SUPPORTED;
		}
		System.out.println("app_function1 is allowed with existing license");
		return 0;
	}

    public int app_function2( SWIGTYPE_p_LIMLIC limlic )
    {
        // Needs FEATURE_0 and FEATURE_4 of slot 1; && skips the second check when the first
        // feature is absent.
        if( 0 != liman.lim_has_feature(limlic,  slotIdAppFunc, liman.LIMOPT_FEATURE_0) &&
			0 != liman.lim_has_feature(limlic,  slotIdAppFunc, liman.LIMOPT_FEATURE_4) ) {
			System.out.println("app_function2 is allowed with existing license");
			return 0;
		}
		System.out.println("app_function2 is not allowed with existing license");
		return liman.LIMERR_NOT_SUPPORTED;
    }    


    /*
     * Main program
     */

    public static void main( String [] args)
    {
        // Fewer than two arguments prints usage and returns before any license work.
        if( args.length < 2 ) {
            System.out.println("\nUsage: testapp [product_id] [license_file]\n");
            return;
        }

        StringBuffer buf = new StringBuffer(1024);
        liman.lim_get_verstr(buf);

        System.out.println();
        System.out.println("Version: " + buf.toString());

        // The product id both picks the key file path in run and must equal the product id stored
        // in the license.
        szProduct = args[0];
        szLicFile = args[1];

        testapp app_testapp = new testapp();

        app_testapp.run();
    }

    /**
     * Prints nothing when status holds LIM_OK, which lets run call it unconditionally after each
     * app function. It only reports and returns, so run keeps going after any error it prints.
     */
    public void onError( SWIGTYPE_p_LIMENV limenv, int[] status )
    {
        if( status[0] != liman.LIM_OK ) {
            StringBuffer buf = new StringBuffer(255);
            buf.setLength(0);
            liman.lim_get_errmsg(limenv, status[0], buf);
            System.out.println("Error " + status[0] + ": " + buf.toString() );
        }
    }

    public void run()
    {
        int[] status = new int[1];
        status[0] = liman.LIM_OK;


        System.out.printf("Application is using license file '%s'\n", szLicFile);


        SWIGTYPE_p_LIMENV limenv = liman.lim_create_env( 2048,
                256,
                status);
        if( status[0] != liman.LIM_OK ) {
            onError( limenv, status);
        }

        System.out.print("Reading public key..");
        // For product TESTAPP the path is ../keys/TESTAPP/TESTAPP_public.key, the same file ex1
        // reads, resolved against the working directory.
        status[0] = liman.lim_read_public_key( limenv, "../keys/"+szProduct+"/"+szProduct+"_public.key" );

        if( status[0] != liman.LIM_OK ) {
            onError( limenv, status);
        }
        System.out.println("ok.");
        if( status[0] != liman.LIM_OK ) {
            onError( limenv, status);
        }

        System.out.print("Creating a license instance from license file " + szLicFile+"\n");
        // Builds the license from the file; a failure is reported and run goes on to the
        // verification check.
        SWIGTYPE_p_LIMLIC limlic = liman.lim_create_lic_fromfile( limenv, szLicFile, status);
        if( status[0] != liman.LIM_OK ) { onError( limenv, status); }

        System.out.printf("Application License id: '%s'\n", liman.lim_lic_id(limlic) );

        // The verification result replaces status. A nonzero value is the one case that ends run
        // early, deleting the license and then the environment in the same order as the normal
        // exit.
        status[0] = liman.lim_is_verified(limlic);
        if( status[0] != liman.LIM_OK ) {
            onError( limenv, status);
        }
        if( status[0] != liman.LIM_OK ) {
            System.out.println("Warning: License is not verified");
            onError( limenv, status);
            liman.lim_delete_lic( limlic );
            liman.lim_delete_env( limenv );
            return;
        } else {
            System.out.println("Application License is verified!");
        }



        // A product mismatch sets status to LIMERR_INVALID_PRODUCT_CODE and reports it, but the
        // remaining checks still run.
        if( !  ( szProduct.equals( liman.lim_product_id(limlic)))) {
            status[0] = liman.LIMERR_INVALID_PRODUCT_CODE;
            onError( limenv, status);
        }

        if( liman.lim_size_id(limlic) == liman.LIMSIZE_DEMO) {
            System.out.println("Application is using demo license.");
            // status is LIM_OK here unless the product check above set it, so this call prints
            // only that product error, if any.
            onError( limenv, status);
        }

        System.out.printf("Application License version is %d.%d.\n",
                liman.lim_major_version( limlic ), liman.lim_minor_version(limlic));

        // Only LIMPLAT_WIN32X86 passes, which is the platform ex1 loads; anything else is reported
        // as LIMERR_INVALID_PLATFORM.
        if( liman.lim_platform_id(limlic) != liman.LIMPLAT_WIN32X86) {
            status[0] = liman.LIMERR_INVALID_PLATFORM;
            onError( limenv, status);
        } else {
            System.out.printf("Application License is valid for platform-id %d.\n", liman.lim_platform_id(limlic));
        }

        System.out.printf("Application License type is %d.\n", liman.lim_type_id(limlic));
        if( liman.lim_type_id(limlic) == liman.LIMTYPE_EDUCATIONAL) {
            System.out.printf("License is good for educational institutions\n");
        }

        System.out.printf("Application License size is %d.\n", liman.lim_size_id(limlic));
        if( liman.lim_size_id(limlic) == liman.LIMSIZE_DEMO) {
            System.out.printf("License is good for demo purposes\n");
        }

        // Lists each slot-0 sort feature for which lim_has_feature returns a positive value, in
        // the same order as the sort gates above.
        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_0) ) {
            System.out.printf("Quick Sort Feature is available\n");
        }

        if( 0 < liman.lim_has_feature(limlic,  slotIdSorting, liman.LIMOPT_FEATURE_1) ) {
            System.out.printf("Merge Sort Feature is available\n");
        }

        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_2) ) {
            System.out.printf("Heap Sort Feature is available\n");
        }
        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_3) ) {
            System.out.printf("Insertion Sort Feature is available\n");
        }
        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_4) ) {
            System.out.printf("Intro Sort Feature is available\n");
        }
        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_5) ) {
            System.out.printf("Block Sort Feature is available\n");
        }
        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_6) ) {
            System.out.printf("Shell Sort Feature is available\n");
        }

        if( 0 < liman.lim_has_feature( limlic, slotIdSorting, liman.LIMOPT_FEATURE_7) ) {
            System.out.printf("Bubble Sort Feature is available\n");
        }

        // Each app function returns 0 or LIMERR_NOT_SUPPORTED; onError prints a message only for
        // the latter.
        status[0] = app_function0( limlic );
        onError( limenv, status );

        status[0] = app_function1( limlic );
        onError( limenv, status );

        status[0] = app_function2( limlic );
        onError( limenv, status );

        // The license is deleted before the environment it was created in.
        liman.lim_delete_lic( limlic );
        liman.lim_delete_env( limenv );        
    }

}
