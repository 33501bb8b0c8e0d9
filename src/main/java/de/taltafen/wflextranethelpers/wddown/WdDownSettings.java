/*
 * Holds the configuration read from four property files: one system file with server URLs and
 * parameter names, and three user files with login, the pair list and post-processing choices.
 * loadProperties must run before any field is used; it returns false as soon as the loader gives
 * null for any file. Missing system keys stay null, while user strings are trimmed and default to
 * "".
 */
package de.taltafen.wflextranethelpers.wddown;

import java.util.Properties;

class WdDownSettings {

    /**
     * File names given to PropertiesLoader; the first is loaded as a system file and the other
     * three as user files.
     */
    public static final String systempropertyfilename = "WdDown.properties";
    public static final String userloginpropertyfilename = "Login.properties";
    public static final String userwdaccesspropertyfilename = "WdAccess.properties";
    public static final String usercustompropertyfilename = "Custom.properties";

    // configuration settings from system property file
    public String loginurl = null;
    public String loginparamsname = null;
    public String loginparamspassword = null;
    /**
     * Marker text searched for in login redirect URLs; the URL tail from here on becomes the
     * session part of data requests.
     */
    public String sessioncomponent = null;
    public String getwdurl = null;
    public String getwdparamsdefault = null;
    public String getwdparamsliefertag = null;
    public String getwdparamsgspabr = null;
    public String getwdparamswerk = null;
    /**
     * Base URL for the news and license texts; file names are appended with no separator added.
     */
    public String licenseurl = null;

    // configuration settings from user property file
    public String loginname = null;
    public String loginpassword = null;
    /**
     * Pairs of "number,plant" separated by ";", for example "12345,COE;678,HAM".
     */
    public String wdaccesslist = null;
    /**
     * "1" asks before post-processing, "2" runs it automatically; anything else turns it off.
     */
    public String doafterdl = null;
    /**
     * Program and any fixed arguments, split on whitespace; the result directory is appended as
     * the last argument.
     */
    public String afterdlprg = null;
    /**
     * Days added to today for the proposed delivery day; -1 proposes yesterday.
     */
    public int dayoffset = -1;

    public WdDownSettings() {
    }

    /**
     * Loads the files in a fixed order and stops at the first one that is missing, so the fields
     * from later files keep their earlier values.
     */
    public boolean loadProperties() {
        Properties systemsettings = PropertiesLoader.loadSystemProperties(systempropertyfilename);
        if (systemsettings == null) {
            return false;
        }
        // read System Settings
        loginurl = systemsettings.getProperty("loginurl");
        loginparamsname = systemsettings.getProperty("loginparamsname");
        loginparamspassword = systemsettings.getProperty("loginparamspassword");
        sessioncomponent = systemsettings.getProperty("sessioncomponent");
        getwdurl = systemsettings.getProperty("getwdurl");
        getwdparamsdefault = systemsettings.getProperty("getwdparamsdefault");
        getwdparamsliefertag = systemsettings.getProperty("getwdparamsliefertag");
        getwdparamsgspabr = systemsettings.getProperty("getwdparamsgspabr");
        getwdparamswerk = systemsettings.getProperty("getwdparamswerk");
        licenseurl = systemsettings.getProperty("licenseurl");

        // read User Settings (Login.properties)
        Properties usersettings1 = PropertiesLoader.loadUserProperties(userloginpropertyfilename);
        if (usersettings1 == null) {
            return false;
        }
        loginname = usersettings1.getProperty("loginname");
        if (loginname == null) {
            loginname = "";
        }
        loginname = loginname.trim();

        loginpassword = usersettings1.getProperty("loginpassword");
        if (loginpassword == null) {
            loginpassword = "";
        }
        loginpassword = loginpassword.trim();

        // read User Settings (WdAccess.properties)
        Properties usersettings2 = PropertiesLoader.loadUserProperties(userwdaccesspropertyfilename);
        if (usersettings2 == null) {
            return false;
        }
        wdaccesslist = usersettings2.getProperty("wdaccesslist");
        if (wdaccesslist == null) {
            wdaccesslist = "";
        }
        wdaccesslist = wdaccesslist.trim();

        // Reset before parsing, so a missing or unparsable entry always gives -1, even after an
        // earlier call.
        dayoffset = -1;
        String dayoffsetstring = usersettings2.getProperty("dayoffset");

        if (dayoffsetstring != null) {
            try {
                // Accepts signed values such as "-2"; text that is not a number leaves -1 and is
                // ignored silently.
                dayoffset = Integer.valueOf(dayoffsetstring.trim());
            } catch (Exception e) {
            }
        }

        // read User Settings (Custom.properties)
        Properties usersettings3 = PropertiesLoader.loadUserProperties(usercustompropertyfilename);
        if (usersettings3 == null) {
            return false;
        }
        doafterdl = usersettings3.getProperty("doafterdl");
        if (doafterdl == null) {
            doafterdl = "";
        }
        doafterdl = doafterdl.trim();

        afterdlprg = usersettings3.getProperty("afterdlprg");
        if (afterdlprg == null) {
            afterdlprg = "";
        }
        afterdlprg = afterdlprg.trim();


        return true;
    }
}
