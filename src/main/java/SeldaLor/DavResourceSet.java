package SeldaLor;

public interface DavResourceSet extends Resource
{
}
