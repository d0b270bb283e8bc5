// Stand-in for the old browser plug-in's privilege manager, which is gone and can't be had.
// Privileges no longer exist, so asking for one does nothing.
package netscape.security;

public class PrivilegeManager
{
	public static void enablePrivilege(String privilege) {}
}
