/*
 * Holds the parsed channel config without change: the usdk id, the channel package name, and a map
 * from module name to that module's plugin entries. Each entry names a plugin, its id and the
 * class to load. The fields are final, but the constructor stores the map and the lists it is
 * given, so whoever built them can still change them.
 */
package com.dh.ulibrary.internal.data;

import java.util.List;
import java.util.Map;

/**
 * The channel config, assets/dhu_plugin/dhu_channel.json: the modules in their listed order, each
 * with the plugins it loads.
 */
public class AssetsData {
    private final String usdkId;
    private final String chPackName;
    private final Map<String, List<PluginEntity>> modules;

    public AssetsData(String usdkId, String chPackName, Map<String, List<PluginEntity>> modules) {
        this.usdkId = usdkId;
        this.chPackName = chPackName;
        this.modules = modules;
    }

    public String getUsdkId() {
        return usdkId;
    }

    public String getChPackName() {
        return chPackName;
    }

    public Map<String, List<PluginEntity>> getModules() {
        return modules;
    }

    /**
     * One plugin entry of a module. ParameterUtil fills its fields from plugin_name, plugin_id and
     * plugin_class, and each is empty when the key is absent.
     */
    public static class PluginEntity {
        private final String pluginName;
        private final String pluginId;
        private final String pluginClass;

        public PluginEntity(String pluginName, String pluginId, String pluginClass) {
            this.pluginName = pluginName;
            this.pluginId = pluginId;
            this.pluginClass = pluginClass;
        }

        public String getPluginName() {
            return pluginName;
        }

        public String getPluginId() {
            return pluginId;
        }

        public String getPluginClass() {
            return pluginClass;
        }
    }
}
