/*
 * Holds the description, feature keys and hidden flag of MBean metadata, with a one-way lock.
 * After makeImmutable, setDescription, addFeatureKey and setFeatureKeys throw
 * IllegalStateException through ensureMutable, while setHidden still works. Cloning gives an
 * unlocked copy with its own key set.
 */
package no.dravivio.mgt;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.feature.FeatureEntity;

/**
 * Base class for MBean meta data entities carrying a description,
 * feature keys, a hidden flag and a mutability flag.
 */
public abstract class MBeanMetaEntity implements FeatureEntity, Cloneable, Serializable {
    private String description = null;
    /**
     * Stays null until a key is added or set; hasFeatureKeys treats null and empty alike.
     */
    private Set featureKeys = null;
    private boolean hidden = false;
    private boolean mutable = true;


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        ensureMutable();
        this.description = description;
    }


    public boolean isHidden() {
        return hidden;
    }


    /**
     * Not guarded by ensureMutable, so this still works on an immutable entity.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    public boolean isMutable() {
        return mutable;
    }

    public void makeImmutable() {
        mutable = false;
    }


    public Set getFeatureKeys() {
        return featureKeys;
    }


    public boolean addFeatureKey(String featureKey) {
        ensureMutable();
        // The set is created on first use; adding a duplicate key leaves it unchanged and returns
        // false.
        if (featureKeys == null)
            featureKeys = new HashSet();
        return featureKeys.add(featureKey);
    }


    public void setFeatureKeys(Set keys) {
        ensureMutable();
        // The caller's set is stored as given, so later changes to it show through.
        featureKeys = keys;
    }


    public boolean hasFeatureKeys() {
        return featureKeys != null && !featureKeys.isEmpty();
    }


    @Override
    public Object clone() {
        try {
            MBeanMetaEntity copy = (MBeanMetaEntity) super.clone();
            // Copies the keys so the clone and the original never share one set.
            if (featureKeys != null)
                copy.featureKeys = new HashSet(featureKeys);
            // A clone of a locked entity starts mutable and can be edited.
            copy.mutable = true;
            copy.hidden = hidden;
            return copy;
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("Cloning failed unexpectedly");
        }
    }

    protected final void ensureMutable() throws IllegalStateException {
        if (!isMutable())
            throw new IllegalStateException("Cannot modify immutable "
                    + getClass().getName());
    }
}
