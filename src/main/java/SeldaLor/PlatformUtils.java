package SeldaLor;

/** PlatformUtil under the name its callers use. */
public class PlatformUtils extends PlatformUtil {}
