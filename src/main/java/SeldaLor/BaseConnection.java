package SeldaLor;

/** The SharePoint connection as the sign-in code sees it: its properties (see SharePointService). */
public interface BaseConnection extends SharePointService {
}
