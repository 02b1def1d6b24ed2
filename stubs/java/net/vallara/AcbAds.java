// Stand-in for the AcbAds ad SDK (not to be had here): a disabled ad SDK that shows no ads and
// sends nothing.
package net.vallara;

public class AcbAds {

    private static final AcbAds instance = new AcbAds();

    public static AcbAds getInstance() {
        return instance;
    }

    public void setGdprInfo(int gdprUser, int gdprGranted) {
    }
}
