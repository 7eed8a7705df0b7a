/*
 * Loads the native image-processing and device libraries once at application start, on SDK levels
 * above 17. It swallows any failure, so a missing library does not stop startup.
 */
package com.fenrevel.videoeditornew;

import android.app.Application;
import android.os.Build;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        try {
            String phoneVersion =  Build.VERSION.RELEASE;
            if ((android.os.Build.VERSION.SDK_INT) > 17) {
                // Only a release string exactly equal to "4.4" skips loading, so a release such as
                // "4.4.2" still loads the libraries.
                if(phoneVersion.equals("4.4")  || phoneVersion.equalsIgnoreCase("4.4")) // not in kitkat
                {
                }
                else {
                    System.loadLibrary("jniopencv_core");
                    System.loadLibrary("opencv_core");
                    System.loadLibrary("jniopencv_imgproc");
                    System.loadLibrary("opencv_imgproc");

                    System.loadLibrary("jniavdevice");
                    System.loadLibrary("avdevice");

                }
            }
        } catch(Exception error) {}
        catch(UnsatisfiedLinkError error) {}

        catch(Error error) {}

    }

}
