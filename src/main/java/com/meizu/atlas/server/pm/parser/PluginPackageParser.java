/*
 * Holds one plugin package for package-manager style queries. The constructor runs the framework's
 * hidden PackageParser on the APK once, through reflection. It copies each kind's intent filters,
 * keyed by component class name, along with the permission and permission group infos. Component
 * infos are instead fetched from the PluginApkInfo's PackageInfo on every call. IntentMatcher
 * joins the two sources by class name through getComponents and getIntentFilters.
 */
package com.meizu.atlas.server.pm.parser;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.meizu.atlas.reflect.Reflect;
import com.meizu.atlas.server.pm.PluginApkInfo;
import com.meizu.atlas.utils.ComponentNameComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One plugin package as the package manager would see it. Component infos come from the
 * plugin's PackageInfo, patched to run in the host; intent filters, permissions and permission
 * groups come from the framework's hidden PackageParser, which keeps them.
 */
public class PluginPackageParser {
    /**
     * The kind values index COMPONENT_FIELDS, COMPONENT_FLAGS and mIntentFilters, so all four must
     * stay in this order. IntentMatcher also loops from ACTIVITY to PROVIDER.
     */
    static final int ACTIVITY = 0;
    static final int RECEIVER = 1;
    static final int SERVICE = 2;
    static final int PROVIDER = 3;
    /**
     * Names of the list fields read off the parsed package object, in kind order.
     */
    private static final String[] COMPONENT_FIELDS = {"activities", "receivers", "services", "providers"};
    /**
     * For each kind, the flag that makes PackageInfo fill that kind's array.
     */
    private static final int[] COMPONENT_FLAGS = {PackageManager.GET_ACTIVITIES, PackageManager.GET_RECEIVERS,
            PackageManager.GET_SERVICES, PackageManager.GET_PROVIDERS};
    private static final ComponentNameComparator COMPONENT_NAME_COMPARATOR = new ComponentNameComparator();

    private final PluginApkInfo mApkInfo;
    /** Per component kind: intent filters by component class name. */
    private final List<Map<String, List<IntentFilter>>> mIntentFilters = new ArrayList<Map<String, List<IntentFilter>>>();
    /**
     * Filled once by the constructor. getPermissions returns this same list, not a copy.
     */
    private final List<PermissionInfo> mPermissions = new ArrayList<PermissionInfo>();
    private final List<PermissionGroupInfo> mPermissionGroups = new ArrayList<PermissionGroupInfo>();

    /**
     * Throws when the framework's parser refuses the APK.
     */
    public PluginPackageParser(Context hostContext, PluginApkInfo apkInfo, File file) throws Exception {
        mApkInfo = apkInfo;
        // Parses with flags 0. Any exception from the reflective call leaves the constructor, so
        // no parser object is made.
        Reflect pkg = Reflect.newInstance("android.content.pm.PackageParser").call("parsePackage", file, 0);
        for (String field : COMPONENT_FIELDS) {
            Map<String, List<IntentFilter>> filters = new HashMap<String, List<IntentFilter>>();
            // The outer loop adds one map per kind in COMPONENT_FIELDS order, which is what lets
            // mIntentFilters.get(kind) work. Within a kind, a repeated class name overwrites the
            // earlier entry's filters.
            for (Object component : pkg.<List<?>>get(field)) {
                // Stores the parsed component's own intents list, keyed by its className field.
                filters.put(Reflect.on(component).<String>get("className"), Reflect.on(component).<List<IntentFilter>>get("intents"));
            }
            mIntentFilters.add(filters);
        }
        for (Object permission : pkg.<List<?>>get("permissions")) {
            mPermissions.add(Reflect.on(permission).<PermissionInfo>get("info"));
        }
        for (Object group : pkg.<List<?>>get("permissionGroups")) {
            mPermissionGroups.add(Reflect.on(group).<PermissionGroupInfo>get("info"));
        }
    }

    public String getPackageName() {
        return mApkInfo.getPackageName();
    }

    public PackageInfo getPackageInfo(int flags) {
        return mApkInfo.getPackageInfo(flags);
    }

    public ApplicationInfo getApplicationInfo(int flags) {
        return getPackageInfo(flags).applicationInfo;
    }

    public List<PermissionInfo> getPermissions() {
        return mPermissions;
    }

    public List<PermissionGroupInfo> getPermissionGroups() {
        return mPermissionGroups;
    }

    public List<ProviderInfo> getProviders() {
        // The cast holds because getComponents returns a ProviderInfo[] for PROVIDER.
        // Arrays.asList gives a fixed-size view of that array.
        return Arrays.asList((ProviderInfo[]) getComponents(PROVIDER, 0));
    }

    public ActivityInfo getActivityInfo(ComponentName cmp, int flags) {
        return (ActivityInfo) getComponentInfo(ACTIVITY, cmp, flags);
    }

    public ActivityInfo getReceiverInfo(ComponentName cmp, int flags) {
        return (ActivityInfo) getComponentInfo(RECEIVER, cmp, flags);
    }

    public ServiceInfo getServiceInfo(ComponentName cmp, int flags) {
        return (ServiceInfo) getComponentInfo(SERVICE, cmp, flags);
    }

    public ProviderInfo getProviderInfo(ComponentName cmp, int flags) {
        return (ProviderInfo) getComponentInfo(PROVIDER, cmp, flags);
    }

    public List<IntentFilter> getReceiverIntentFilter(ActivityInfo receiver) {
        return getIntentFilters(RECEIVER, receiver);
    }

    /**
     * The components of one kind, as an array of that kind's info class; empty when there are
     * none.
     */
    ComponentInfo[] getComponents(int kind, int flags) {
        // ORs in the kind's flag so the array is requested whatever the caller passes. For
        // example, flags 0 with SERVICE asks for GET_SERVICES.
        PackageInfo info = getPackageInfo(flags | COMPONENT_FLAGS[kind]);
        switch (kind) {
            case ACTIVITY:
                return info.activities != null ? info.activities : new ActivityInfo[0];
            case RECEIVER:
                return info.receivers != null ? info.receivers : new ActivityInfo[0];
            case SERVICE:
                return info.services != null ? info.services : new ServiceInfo[0];
            // Covers PROVIDER and any value outside 0 to 3.
            default:
                return info.providers != null ? info.providers : new ProviderInfo[0];
        }
    }

    ComponentInfo getComponentInfo(int kind, ComponentName cmp, int flags) {
        for (ComponentInfo info : getComponents(kind, flags)) {
            // A linear scan that returns the first component whose package and name compare equal
            // to cmp. The comparator treats ".Main" in com.a as com.a.Main. Returns null when
            // nothing matches.
            if (COMPONENT_NAME_COMPARATOR.compare(new ComponentName(info.packageName, info.name), cmp) == 0) {
                return info;
            }
        }
        return null;
    }

    List<IntentFilter> getIntentFilters(int kind, ComponentInfo info) {
        // Keyed by info.name, matching the className the constructor stored. A component missing
        // from the parsed package gets an empty list rather than null.
        List<IntentFilter> filters = mIntentFilters.get(kind).get(info.name);
        return filters != null ? filters : Collections.<IntentFilter>emptyList();
    }
}
