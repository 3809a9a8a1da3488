// Stand-in for the host: Robolectric answers android.system.Os.uname() with null, so this shadow,
// registered in robolectric.properties, reports the machine this JVM runs on.
package app.deviceinfo.shadows;

import android.system.Os;
import android.system.StructUtsname;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {

    @Implementation
    protected static StructUtsname uname() {
        String nodename;
        try {
            nodename = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            nodename = "localhost";
        }
        // The JVM knows the kernel release only, so it stands for the version too.
        String release = System.getProperty("os.version");
        // On macOS os.name gives "Mac OS X", where a real uname sysname is "Darwin".
        return new StructUtsname(System.getProperty("os.name"), nodename, release, release,
                System.getProperty("os.arch"));
    }
}
