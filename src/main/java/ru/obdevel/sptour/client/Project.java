package ru.obdevel.sptour.client;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Проекты сети: у каждого свой ключ, название, сайт и список серверов.
 */
@Environment(EnvType.CLIENT)
public enum Project {
    SPM("spm", "СПм", "https://guide-one.example",
            List.of("spm.spworlds.ru", "spm.spworlds.org")),
    SP("sp", "СП", "https://guide-two.example",
            List.of("sp.spworlds.ru", "sp.spworlds.org"));

    /** Старый публичный хост СПм. */
    public static final String LEGACY_SPM_SITE = "https://guide-old.example";

    public final String key;
    /** Короткое имя проекта. */
    public final String title;
    /**
     * Private so that callers go through site(), which swaps in the local host.
     */
    private final String publicSite;
    public final List<String> servers;

    Project(String key, String title, String publicSite, List<String> servers) {
        this.key = key;
        this.title = title;
        this.publicSite = publicSite;
        this.servers = servers;
    }

    /**
     * Хост сайта. В dev-окружении — {@code http://localhost:3000}, иначе
     * публичный хост проекта.
     */
    public String site() {
        // In development every project points to the same local site.
        return FabricLoader.getInstance().isDevelopmentEnvironment()
                ? SptourConfig.LOCAL_SITE_URL : publicSite;
    }

    /** Проект по сохранённому ключу; неизвестное/пустое — СПм. */
    public static Project byKey(String key) {
        // String.valueOf turns null into "null", which matches no key, so null falls back to SPM;
        // case is ignored.
        for (Project p : values()) if (p.key.equalsIgnoreCase(String.valueOf(key))) return p;
        return SPM;
    }

    /** Проект, к серверу которого относится хост, либо {@code null}. */
    public static Project byServer(String address) {
        if (address == null) return null;
        String host = SptourClient.normalizeHost(address);
        // List entries are lowercased here, while host is compared as normalizeHost returns it.
        for (Project p : values()) if (p.servers.stream().anyMatch(s -> host.equals(s.toLowerCase(Locale.ROOT)))) return p;
        return null;
    }
}
