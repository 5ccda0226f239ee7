// Stand-in for a code protector's loader, which no registry serves. The real one loads the
// protected native code for the class that calls it; this one has nothing to load.
package np.dcc.protect;

public class EntryPoint {
    /**
     * Ignores classIndex and returns at once for every caller.
     */
    public static void stub(int classIndex) {
    }
}
