// Stand-in for the legacy AdMob SDK (not served by any registry): the ad type its listener is given.
package com.google.ads;

public interface Ad {
}
