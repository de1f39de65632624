package com.melvetro.game001;

/**
 * Shared version values, written by LaunchActivity while it starts up.
 */
public class Global {
    public static String configVersion;//配置
    public static int clientVersion;//app
    public static int serverVersion;//server
    public static int codeVersion;//html code
    public static String clientVersionName;//app
}
