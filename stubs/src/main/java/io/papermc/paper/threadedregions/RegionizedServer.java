// Stand-in for Folia's RegionizedServer: plugins tell Folia by this class, which the stand-in server shows to its
// plugin only when started with --folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}
