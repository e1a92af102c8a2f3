package com.adventnet.iam;

import java.io.InputStream;

/**
 * Every method identifies a photo by the pair of zpk and type, and reports failures through
 * IAMException.
 */
public interface PhotoAPI {

	/**
	 * These are access levels: passed as access to addPhoto, as perm to changePhotoPermission, and
	 * returned by getPhotoPermission.
	 */
	public static final int SELF=0;
	public static final int ORG_ONLY=1;
	public static final int CONTACT_ONLY=2;
	public static final int ZOHO_ONLY=3;
	public static final int PUBLIC=4;

	/**
	 * Values for the type argument. They share numbers with the access constants and the set
	 * below, so a constant from the wrong group still compiles and takes on a different meaning.
	 */
	public static final int USER=1;
	public static final int AVATAR=2;
	public static final int CONTACT=3;
	public static final int GROUP=4;
	public static final int PUBLICGROUP=5;
	public static final int ORG=6;
	
	public static final int POWEREDBY=7; 
	public static final int CONTACT_TEMP=8;
	
	/**
	 * These share values 1 and 2 with USER and AVATAR, and 0 with SELF. Only the name, not the
	 * number, tells which set is meant.
	 */
	public static final int STAMP=1;
	public static final int PASSPORT=2;
	public static final int NORMAL=0;

	/**
	 * Adds a photo for the given "zpk" and defines its privacy settings.
	 *
	 * @param zpk     The identifier of the photo. if it's a ZUID then it's the photo to store for
	 *                the user with that ZUID. If it's an ORGID then that's the photo for the organization
	 *                with that ORGID.
	 * @param type    What type of ID the "zpk" is describing.
	 * @param access  Defines who can view this photo.
	 * @param in      The stream containing the photo.
	 * @return <code>true</code> on success.
	 */
	public boolean addPhoto(
			long zpk,
			int type,
			int access,
			InputStream in) throws IAMException;

	/**
	 * Changes the permission for the photo that was already added for the given "zpk".
	 *
	 * @param zpk     The identifier of the photo. if it's a ZUID then it's the photo to store for
	 *                the user with that ZUID. If it's an ORGID then that's the photo for the organization
	 *                with that ORGID.
	 * @param type    What type of ID the "zpk" is describing.
	 * @param perm    The new permission, one of the access constants such as SELF or PUBLIC
	 * @return <code>true</code> on success.
	 */
	public boolean changePhotoPermission(
			long zpk,
			int type,
			int perm) throws IAMException;

	/**
	 * Returns the permission for which this photo is supposed to be accessed.
	 *
	 * @param zpk     The identifier of the photo. if it's a ZUID then it's the photo to store for
	 *                the user with that ZUID. If it's an ORGID then that's the photo for the organization
	 *                with that ORGID.
	 * @param type    What type of ID the "zpk" is describing.
	 * @return Permission as defined for this photo.
	 */
	public int getPhotoPermission(long zpk,int type)
	throws IAMException;

	/**
	 * Deletes a photo.
	 *
	 * @param zpk     The identifier of the photo. if it's a ZUID then it's the photo to store for
	 *                the user with that ZUID. If it's an ORGID then that's the photo for the organization
	 *                with that ORGID.
	 * @param type    What type of ID the "zpk" is describing.
	 * @return <code>true</code> on success.
	 * @throws IAMException if an error occurred while deleting that photo.
	 */
	public boolean deletePhoto(
			long zpk,
			int type)
	throws IAMException;

}
