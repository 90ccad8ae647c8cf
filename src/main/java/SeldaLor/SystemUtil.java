package SeldaLor;

/** PlatformUtil under the name its callers use. */
public class SystemUtil extends PlatformUtil {}
