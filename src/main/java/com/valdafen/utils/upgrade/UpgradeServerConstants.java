/*
 * Upgrade server address kept in a mutable static field that the setter replaces for all callers.
 */
package com.valdafen.utils.upgrade;

/**
 * 服务器信息类.
 * 
 * 
 */
public class UpgradeServerConstants {
    public static String SERVER_URL = "http://upgrade-server.example/interface/clientService.jsp";

    public static String getSERVER_URL() {
        return SERVER_URL;
    }

    public static void setSERVER_URL(String sERVER_URL) {
        SERVER_URL = sERVER_URL;
    }
}
