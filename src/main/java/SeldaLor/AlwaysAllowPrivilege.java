/*
 * Acts as a grantee that ignores permission changes and answers YES for every privilege; clone
 * hands back this same instance.
 */
package SeldaLor;

final class AlwaysAllowPrivilege extends Grantee {
    public AlwaysAllowPrivilege(final String identifier) {
        super(identifier);
    }

    @Override
	public void setPermission(final Privilege what, final Permission withOption) {

    }

    @Override
	public Permission getPermission(final Privilege what) {
        return Permission.YES;
    }

    @Override
	public Object clone() {
        return this;
    }
}
