/*
 * Describes one deployable asset by an id and type fixed at construction, with mutable metadata
 * (path, parent id, full name, status, name, existence and child flags) set afterwards. Identity
 * rests only on id and type, so assets differing only in metadata collide in sets and maps.
 */
package com.zallador.agileapps.deployer.asset;

import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;

public class AgileAppsAsset {

	private AgileAppsAssetType _type;
	private String _id;
	private boolean _exists;
	private String _path;
	private String _parentId;
	private String _fullName;
	private boolean _hasChildren = false;
	private String _status;
	private String _name;

	public AgileAppsAsset(String id, AgileAppsAssetType type) {
		_id = id;
		_type = type;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String _path) {
		this._path = _path;
	}

	public String getParentId() {
		return _parentId;
	}

	public void setParentId(String _parentId) {
		this._parentId = _parentId;
	}

	public String getFullName() {
		return _fullName;
	}

	public void setFullName(String _fullName) {
		this._fullName = _fullName;
	}

	public boolean hasChildren() {
		return _hasChildren;
	}

	public void setHasChildren(boolean _hasChildren) {
		this._hasChildren = _hasChildren;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String _status) {
		this._status = _status;
	}

	public boolean exists() {
		return _exists;
	}

	public void setExists(boolean exists) {
		this._exists = exists;
	}

	public AgileAppsAssetType getType() {
		return _type;
	}

	public String getId() {
		return _id;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	/**
	 * Equal only when the ids match by string equality and the types are the same constant; all
	 * metadata is ignored, and this instance's _id must be non-null for the comparison to run.
	 */
	public boolean equals(Object obj) {
		boolean equals = true;
		if (obj instanceof AgileAppsAsset) {
			AgileAppsAsset assetObj = (AgileAppsAsset) obj;
			equals = this._id.equals(assetObj._id)
					&& this._type == assetObj._type;
		} else {
			equals = false;
		}
		return equals;
	}

	/**
	 * Adds the type and id hash codes, consistent with equals because it reads only those two
	 * fields; int overflow simply wraps.
	 */
	public int hashCode() {
		int hash = 0;
		hash += this._type.hashCode();
		hash += this._id.hashCode();
		return hash;
	}
	
	/**
	 * An unset name comes back as the empty string, so callers never receive null.
	 */
	public String getName() throws AgileAppsDeployerRuntimeException {
		if(_name != null) {
			return _name;
		}
		return "";
	}
}
