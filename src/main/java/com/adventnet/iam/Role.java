/*
 * Holds one role that belongs to a service: ids, name, description and a default flag. It is
 * filled either through the constructor or from a column-keyed map through initialize.
 */
package com.adventnet.iam;

import java.util.Map;

public class Role extends VO 
{
	private int roleId = -1;
	private int serviceId = -1;
	private String roleName = "";
	private String roleDescription = "";
	private boolean isDefault = false;
	
	public Role() {
		
	}
	
	/**
	 * Sets the service id through its setter, while the other fields are assigned directly.
	 */
	public Role( int roleID, int serviceId, String roleName, String roleDescription, boolean isDefault ) {
		this.roleId = roleID;
		this.setServiceId( serviceId );
		this.roleName = roleName;
		this.roleDescription = roleDescription;
		this.isDefault = isDefault;
	}
	
	public Role( Map<String, Object> data){
		super(data);
		initialize(data);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void initialize(Map<String, Object> data){
		super.initialize(data);
		
		roleId = getInteger(data.get("ROLE_ID"));
		serviceId = getInteger(data.get("SERVICE_ID"));
		roleName = (String)data.get("ROLE_NAME");
		roleDescription = (String)data.get("ROLE_DESCRIPTION");
		isDefault = getBoolean(data.get("IS_DEFAULT"));
		
	}

	public String getRoleName(){return roleName;}
	public void setRoleName(String roleName){this.roleName = roleName;}
	
	public String getRoleDescription(){return roleDescription;}
	public void setRoleDescription(String roleDescription){this.roleDescription = roleDescription;}
	
	public boolean isDefault(){return isDefault;}
	public void setIsDefault(boolean isDefault){this.isDefault = isDefault;}

	public int getRoleId(){return roleId;}
	public void setRoleId(int roleId){this.roleId = roleId;}

	public int getServiceId(){return serviceId;}
	public void setServiceId(int serviceID){this.serviceId = serviceID;}

}
