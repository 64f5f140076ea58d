/*
 * Stand-in for the platform's database API (mx.raldaro.database.spi): only the members the plugin
 * calls.
 */
package mx.raldaro.database.spi;

import mx.raldaro.runway.spi.model.SiteRef;

/**
 * One plugin's handle on the database.
 */
public interface PluginDatabase {

    /**
     * @return whether the database can be reached now
     */
    boolean available();

    /**
     * @param site the site
     * @return the scope whose connections see that site's tables alone
     */
    Scope site(SiteRef site);

    /**
     * @return the scope of the site the current request is for
     */
    Scope currentSite();

    /**
     * @return the SQL pieces that differ between databases
     */
    Dialect dialect();
}
