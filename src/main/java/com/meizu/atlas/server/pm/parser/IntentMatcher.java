/*
 * Resolves an intent to ResolveInfo entries across every PluginPackageParser in pluginCache. The
 * public resolve methods each choose one or all component kinds and hand off to resolve. resolve
 * keeps only the parsers of the intent's package, if the intent names one. For an explicit
 * component it looks the component up by name; otherwise it runs each component's intent filters.
 * newResolveInfo wraps each hit, and findBest picks one hit by filter priority. The Context
 * parameters are not read, and all package data comes from the parsers.
 */
package com.meizu.atlas.server.pm.parser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Resolves intents against plugin packages. An explicit component is looked up by name; an
 * implicit intent is matched on the components' intent filters. An intent that names a package
 * or a component is only matched within that package.
 */
public class IntentMatcher {
    /**
     * Passed as the log tag to IntentFilter.match.
     */
    private static final String TAG = "IntentMatcher";

    /**
     * Matches activities, receivers, services and providers alike.
     */
    public static List<ResolveInfo> resolveIntent(Context context, Map<String, PluginPackageParser> pluginCache,
                                                  Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        // Relies on the kinds being the contiguous values ACTIVITY=0 to PROVIDER=3. The combined
        // list is therefore grouped by kind in that order.
        for (int kind = PluginPackageParser.ACTIVITY; kind <= PluginPackageParser.PROVIDER; kind++) {
            list.addAll(resolve(pluginCache, intent, resolvedType, flags, kind));
        }
        return list;
    }

    public static List<ResolveInfo> resolveActivityIntent(Context context, Map<String, PluginPackageParser> pluginCache,
                                                          Intent intent, String resolvedType, int flags) {
        return resolve(pluginCache, intent, resolvedType, flags, PluginPackageParser.ACTIVITY);
    }

    public static List<ResolveInfo> resolveReceiverIntent(Context context, Map<String, PluginPackageParser> pluginCache,
                                                          Intent intent, String resolvedType, int flags) {
        return resolve(pluginCache, intent, resolvedType, flags, PluginPackageParser.RECEIVER);
    }

    public static List<ResolveInfo> resolveServiceIntent(Context context, Map<String, PluginPackageParser> pluginCache,
                                                         Intent intent, String resolvedType, int flags) {
        return resolve(pluginCache, intent, resolvedType, flags, PluginPackageParser.SERVICE);
    }

    public static List<ResolveInfo> resolveProviderIntent(Context context, Map<String, PluginPackageParser> pluginCache,
                                                          Intent intent, String resolvedType, int flags) {
        return resolve(pluginCache, intent, resolvedType, flags, PluginPackageParser.PROVIDER);
    }

    /**
     * The match of highest filter priority; the first of equal ones.
     */
    public static ResolveInfo findBest(List<ResolveInfo> list) {
        // The list must not be empty, since get(0) throws on an empty list. The strict > keeps the
        // earliest of equal priorities. For priorities 0, 5, 5, the first 5 is returned.
        ResolveInfo best = list.get(0);
        for (ResolveInfo info : list) {
            if (info.priority > best.priority) {
                best = info;
            }
        }
        return best;
    }

    private static List<ResolveInfo> resolve(Map<String, PluginPackageParser> pluginCache, Intent intent,
                                             String resolvedType, int flags, int kind) {
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        ComponentName component = intent.getComponent();
        // A component's package wins over Intent.getPackage. A null result means every cached
        // parser is searched.
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        for (PluginPackageParser parser : pluginCache.values()) {
            // Compares against the parser's package name. A parser with a different name is
            // skipped entirely.
            if (packageName != null && !packageName.equals(parser.getPackageName())) {
                continue;
            }
            if (component != null) {
                // An explicit lookup bypasses filters. The hit gets a null filter, match 0 and the
                // default priority of 0.
                ComponentInfo info = parser.getComponentInfo(kind, component, flags);
                if (info != null) {
                    list.add(newResolveInfo(kind, info, null, 0));
                }
                // Skips filter matching even when the named component is absent, so a missing
                // explicit component yields no entry.
                continue;
            }
            for (ComponentInfo info : parser.getComponents(kind, flags)) {
                for (IntentFilter filter : parser.getIntentFilters(kind, info)) {
                    // IntentFilter.match returns a negative code on a mismatch and a non-negative
                    // match category on success. That value is stored as the ResolveInfo's match.
                    int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(),
                            intent.getData(), intent.getCategories(), TAG);
                    if (match >= 0) {
                        list.add(newResolveInfo(kind, info, filter, match));
                        // Yields at most one entry per component: the first matching filter in
                        // declaration order. That filter's priority is used even if a later
                        // matching filter is higher.
                        break;
                    }
                }
            }
        }
        return list;
    }

    private static ResolveInfo newResolveInfo(int kind, ComponentInfo info, IntentFilter filter, int match) {
        ResolveInfo resolveInfo = new ResolveInfo();
        // The cast depends on getComponents returning that kind's info class. RECEIVER and
        // ACTIVITY both yield ActivityInfo and land in activityInfo.
        if (kind == PluginPackageParser.SERVICE) {
            resolveInfo.serviceInfo = (ServiceInfo) info;
        } else if (kind == PluginPackageParser.PROVIDER) {
            resolveInfo.providerInfo = (ProviderInfo) info;
        } else {
            resolveInfo.activityInfo = (ActivityInfo) info;
        }
        // The filter is null only for explicit lookups. In that case priority stays 0, so findBest
        // treats explicit hits as lowest priority.
        if (filter != null) {
            resolveInfo.filter = filter;
            resolveInfo.priority = filter.getPriority();
        }
        resolveInfo.match = match;
        return resolveInfo;
    }
}
