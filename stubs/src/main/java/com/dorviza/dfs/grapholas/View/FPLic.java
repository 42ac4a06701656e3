/*
 * Stand-in for FPLic, the licence checker of the maker's licence library
 * (package com.dorviza.dfs.grapholas.View), which is not part of this source tree.
 * It carries only what LocalImageServer uses. Without the real library no licence
 * can be verified, so checkLicense always refuses.
 */
package com.dorviza.dfs.grapholas.View;

import java.awt.Component;

public final class FPLic {

    /**
     * @param parent         component to parent licence dialogs (may be null)
     * @param key            licence key from the server configuration
     * @param licenseFile    suffix of the licence file
     * @param definitionFile suffix of the licence definition file
     */
    public FPLic(Component parent, String key, String licenseFile, String definitionFile) {
    }

    /** Always refuses: the licence library that could verify the key is absent. */
    public boolean checkLicense() {
        return false;
    }
}
