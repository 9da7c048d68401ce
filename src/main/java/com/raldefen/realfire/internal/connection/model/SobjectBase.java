/*
 * Base for sobject descriptions that derives an object category from the API name and answers
 * category questions from it. getObjectCategory computes the category once through
 * initObjectCategory, which checks name suffixes in a fixed order before consulting SfdcRefData
 * and the ObjectType suffixes. Most predicate methods compare against that cached value. The
 * display label, the lowercased label and the icon path are also cached in transient fields on
 * first access. Equality and hashing use only the connection id and name, and subclasses supply
 * isCustomSetting to split __c names between custom settings and custom data.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.realfire.internal.connection.model.sobject.Component;
import com.raldefen.realfire.internal.ui.ImageProvider;

public abstract class SobjectBase extends Component implements UILabelProvider, ObjectItem {
    
    /**
     * Transient, so it is not serialized and is recomputed from the name on the next access.
     */
    protected transient ObjectType objectCategory;
    private boolean initializedViaToolingApi;
    
    protected String label;
    /**
     * Transient caches of derived strings. None is refreshed if the label or name changes after
     * first use.
     */
    private transient String lowerDisplayLabel;
    private transient String displayLabel;
    private String keyPrefix;
    private transient String imageId;

	@Override
	public ObjectType getObjectCategory() {
		// Computed once. setObjectCategory can preset or replace the value and bypass name-based
		// detection.
		if (objectCategory == null) {
		    objectCategory = initObjectCategory();
		}
		return objectCategory;
	}

	public SobjectBase setObjectCategory(ObjectType objectCategory) {
		this.objectCategory = objectCategory;
		return this;
	}

    public boolean isCustomDefinedObject() {
        // Decided by ObjectType.isCustom on the category, not by the explicit three-category test
        // in isCustom below.
        return getObjectCategory().isCustom();
    }
	
    public boolean isMetadataObject() {
    	if (getObjectCategory() == ObjectType.metadata) {
    		return true;
    	}
    	return false;
    }

    public boolean isSharingObject() {
    	if (getObjectCategory() == ObjectType.sharing) {
    		return true;
    	}
    	return false;
    }

    public boolean isKnowledgeArticleObject() {
    	if (getObjectCategory() == ObjectType.knowledge_article) {
    		return true;
    	}
    	return false;
    }

	public boolean isNamespacedObject() {
		// A namespace prefix adds a double underscore before the one of the suffix, e.g. ns__Foo__c.
		int first = getName().indexOf("__");
		// For Foo__c both searches give 3, so the result is false. For ns__Foo__c they give 2 and
		// 7, so it is true. A name without a double underscore gives -1 and false.
		return first >= 0 && first != getName().lastIndexOf("__");
	}

	public boolean isHistoryObject() {
    	if (getObjectCategory() == ObjectType.history) {
    		return true;
    	}
    	return false;
    }

    public boolean isChangeEventObject() {
    	if (getObjectCategory() == ObjectType.change_event) {
    		return true;
    	}
        return false;
    }

    public boolean isTagObject() {
    	if (getObjectCategory() == ObjectType.tag) {
    		return true;
    	}
        return false;
    }
    
    public boolean isCustomSettingsObject() {
    	if (getObjectCategory() == ObjectType.custom_settings) {
    		return true;
    	}
        return false;
    }
    
    public boolean isCustomMetadataObject() {
    	if (getObjectCategory() == ObjectType.custom_metadata) {
    		return true;
    	}
        return false;
    }
    
    /**
     * Is regular data object
     */
    public boolean isCustomDataObject() {
    	if (getObjectCategory() == ObjectType.custom_data) {
    		return true;
    	}
        return false;
    }
    
    /**
     * Is custom data, custom metadata or custom settings object
     */
    public boolean isCustom() {
    	if (isCustomDataObject() || isCustomMetadataObject() || isCustomSettingsObject()) {
    		return true;
    	}
    	
        return false;
    }    
    
    public boolean isStandardDataObject() {
    	if (getObjectCategory() == ObjectType.standard_data) {
    		return true;
    	}
    	return false;
    }    
    
    public boolean isDataObject() {
    	if (isStandardDataObject() || isCustomDataObject()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * The first matching test wins, so order matters: a __c name is classified before any other
     * suffix is tried. Matching uses the lowercased name, so AccountHistory becomes accounthistory
     * and yields history. Account passes every test and falls back to standard_data unless
     * reference data or an ObjectType suffix matches.
     */
    protected ObjectType initObjectCategory() {
        String nameIc = getName().toLowerCase();
        
        if (nameIc.endsWith("__c")) {
        	// The abstract isCustomSetting is consulted only here, and only for __c names.
        	if (isCustomSetting()) {
        		return ObjectType.custom_settings;
        	}
        	return ObjectType.custom_data;
        }
        
        if (nameIc.endsWith("changeevent")) {
        	return ObjectType.change_event;
        }

        if (nameIc.endsWith("tag")) {
        	return ObjectType.tag;
        }

        if (nameIc.endsWith("history")) {
        	return ObjectType.history;
        }

        if (nameIc.endsWith("feed")) {
        	return ObjectType.feed;
        }

        if (nameIc.endsWith("localization")) {
        	return ObjectType.localization;
        }

        if (nameIc.endsWith("votestat") || nameIc.endsWith("viewstat")) {
        	return ObjectType.stats;
        }

        if (nameIc.endsWith("__kav") || nameIc.endsWith("__ka")) {
        	return ObjectType.knowledge_article;
        }

        if (nameIc.endsWith("ownersharingrule") || nameIc.endsWith("share")) {
        	return ObjectType.sharing;
        }
        
        // Reference data is asked only after every fixed suffix test fails, and it receives the
        // lowercased name.
        if (SfdcRefData.INSTANCE.isMetadataObject(nameIc)) {
        	return ObjectType.metadata;
        }
        
        // Tries ObjectType constants that declare a suffix, in declaration order, by comparing the
        // lowercased suffix name; the first match wins.
        for(ObjectType type : ObjectType.values()) {
        	if (type.getSuffix() == null) {
        		continue;
        	}
        	if (nameIc.endsWith(type.getSuffix().name().toLowerCase())) {
        		return type;
        	}
        }
        
        return ObjectType.standard_data;
    }

    public boolean isInitializedViaToolingApi() {
        return initializedViaToolingApi;
    }

    public SobjectBase setInitializedViaToolingApi(boolean initializedViaToolingApi) {
        this.initializedViaToolingApi = initializedViaToolingApi;
        return this;
    }

    public abstract boolean isCustomSetting();

    @Override
    public String getLabel() {
        return label;
    }

    public SobjectBase setLabel(String label) {
        this.label = label;
        return this;
    }
    
    @Override
    public String getUILabel() {
        if (displayLabel == null) {
            // Built once as label followed by the API name in parentheses, so label Account and
            // name Account give "Account (Account)". A null label becomes the text "null".
            this.displayLabel = this.getLabel() + " (" + getName() + ")";
        }
        return displayLabel;
    }
    
    public String getLowerDisplayLabel() {
        if (lowerDisplayLabel == null) {
            // Derived from getUILabel, so it keeps the label text as it was at first use.
            this.lowerDisplayLabel = getUILabel().toLowerCase();
        }
        return lowerDisplayLabel;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getConnectionId() == null) ? 0 : getConnectionId().hashCode());
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SobjectBase other = (SobjectBase) obj;
        if (getConnectionId() == null) {
            if (other.getConnectionId() != null)
                return false;
        } else if (!getConnectionId().equals(other.getConnectionId()))
            return false;
        if (getName() == null) {
            if (other.getName() != null)
                return false;
        } else if (!getName().equals(other.getName()))
            return false;
        return true;
    }

    public boolean isCustomMetadata() {
    	// Same test as isCustomMetadataObject.
    	if (getObjectCategory() == ObjectType.custom_metadata) {
    		return true;
    	}
        return false;
    }
    
    public boolean isCustomSettings() {
    	// Same test as isCustomSettingsObject.
    	if (getObjectCategory() == ObjectType.custom_settings) {
    		return true;
    	}
        return false;
    }

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public SobjectBase setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
		return this;
	}

	public String getImageId() {
		if (imageId == null) {
			// The icon path is computed from this object on first access and then reused.
			imageId = ImageProvider.getSobjectIconPath(this);
		}
		return imageId;
	}

	public boolean isQueryMoreable() {
		// Custom categories always return true; other objects return true unless SfdcRefData lists
		// the name as a no-query-more object.
		if (getObjectCategory().isCustom()) {
			return true;
		}
		
		return ! SfdcRefData.INSTANCE.isNoQueryMoreObject(getName());		
	}

	public boolean isCustomFieldable() {
		// Custom categories always qualify. Standard data objects qualify only when reference data
		// allows a custom field on that name, and every other category returns false.
		if (isCustomDefinedObject() ||
				(isStandardDataObject() && SfdcRefData.INSTANCE.canCreateCustomField(getName()))) {
			return true;
		}

		return false;
	}

	public String getEnumOrId() {
		// Custom categories are identified by id, and all others by API name.
		return isCustomDefinedObject() ? getId() : getName();
	}
}
