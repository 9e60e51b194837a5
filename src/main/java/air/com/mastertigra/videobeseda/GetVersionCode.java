/*
 * Prints the fixed version string 400.66.4 to standard output when run.
 */
package air.com.mastertigra.videobeseda;

public class GetVersionCode {
    public static void main(String[] args) {
        System.out.println("400.66.4");
    }
}
