/*
 * Builds the main SPTour window and keeps it in step with login, module and updater state. build
 * reads the auth state and picks a body: login and anonymous-presence buttons when logged out or
 * in error, the link code while waiting for the browser, a checking label, or, once authorized,
 * either the module tile grid or the "Ещё" page. It records the auth state, a count fingerprint of
 * module menu items and the updater state. method_25393 compares these on each call and schedules
 * rebuild when any differs, while tile statuses are refreshed in place without a rebuild. Every
 * layout ends with a footer showing module status, version, project and key fingerprint.
 */
package ru.obdevel.sptour.client.gui;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.container.UIContainers;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.Sizing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_6599;

import ru.obdevel.sptour.client.AnonymousPresence;
import ru.obdevel.sptour.client.SptourClient;
import ru.obdevel.sptour.client.SptourKeys;
import ru.obdevel.sptour.client.api.Maintenance;
import ru.obdevel.sptour.client.api.SpecialZone;
import ru.obdevel.sptour.client.auth.AuthManager;
import ru.obdevel.sptour.client.module.ModuleLoader;
import ru.obdevel.sptour.client.security.ClientUpdater;
import ru.obdevel.sptour.client.security.TrustedKey;

/** Главное окно: плитки модулей + пункт на каждое MenuEntry + выход из аккаунта. */
@Environment(EnvType.CLIENT)
public final class SptourScreen extends BaseOwoScreen<FlowLayout> {
    /**
     * Fixed window width in pixels. Inner rows and labels use W - 20 (324), which matches the
     * 10-pixel padding SptourUi.window puts on each side.
     */
    private static final int W = 344;

    private final class_437 parent;
    /**
     * These three fields are snapshots taken in build and compared in method_25393. A mismatch
     * means the current layout is stale.
     */
    private AuthManager.State shownState;
    private int shownEntries;
    private ClientUpdater.State shownUpdate;
    /**
     * Shared by buildTiles and buildMore. method_25393 calls its refresh so tile status labels
     * update without rebuilding the tree.
     */
    private final SptourUi.Tiles tiles = new SptourUi.Tiles();
    /**
     * Survives rebuilds and picks the "Ещё" page over the tile page. It is reset by every build
     * outside the AUTHORIZED state, so a logout closes the page.
     */
    private boolean moreOpen;

    public SptourScreen(class_437 parent) {
        super(class_2561.method_43470("SPTour"));
        this.parent = parent;
    }

    @Override
    protected OwoUIAdapter<FlowLayout> createAdapter() {
        return OwoUIAdapter.create(this, UIContainers::verticalFlow);
    }

    @Override
    protected void build(FlowLayout root) {
        var auth = SptourClient.auth();
        var modules = SptourClient.modules();
        shownState = auth.state();
        if (!auth.isAuthorized()) moreOpen = false;
        // Fingerprint of both module lists, and it must stay the same expression as the one in
        // method_25393. For example, 2 entries and 3 tiles give 302. Adding a tile gives 402, and
        // adding an entry gives 303.
        shownEntries = modules.menuEntries().size() + modules.menuTiles().size() * 100;
        shownUpdate = ClientUpdater.state();

        // who is empty when no guide is known, so the window then shows only the bare title.
        String who = auth.guide() != null
                ? auth.guide().displayName() + (auth.guide().isAdmin() ? " · админ" : "") : "";
        // While the "Ещё" page is open, its name replaces the guide name in the heading.
        var win = SptourUi.window(root, moreOpen ? "Ещё" : who, W);

        // доступно обновление мода — кнопка установки
        if (ClientUpdater.state() == ClientUpdater.State.AVAILABLE) {
            // This button appears only while the updater reports AVAILABLE. A later state change
            // differs from shownUpdate and triggers a rebuild that drops it.
            win.child(SptourUi.button("§aОбновить мод до " + ClientUpdater.availableVersion(),
                    ClientUpdater::installAsync).horizontalSizing(Sizing.fill(100)));
        }

        switch (auth.state()) {
            case LOGGED_OUT, ERROR -> {
                if (!auth.message().isEmpty())
                    win.child(SptourUi.label(auth.message(), SptourUi.MUTED).maxWidth(W - 20));
                win.child(SptourUi.buttons(W - 20,
                        SptourUi.button("Войти через Discord", auth::startLogin)));
                win.child(SptourUi.buttons(W - 20,
                        SptourUi.button(AnonymousPresence.menuLabel(), () -> {
                            AnonymousPresence.toggle();
                            // Rebuilding re-reads AnonymousPresence.menuLabel, so the button text
                            // reflects the toggled state.
                            rebuild();
                        })));
                // LOGGED_OUT and ERROR share this branch, so the retry and site buttons are added
                // only for ERROR.
                if (auth.state() == AuthManager.State.ERROR)
                    win.child(SptourUi.buttons(W - 20,
                            SptourUi.button("Повторить проверку", auth::checkSaved),
                            SptourUi.button("Сайт гидов", SptourScreen::openSite)));
            }
            case WAITING_BROWSER -> {
                win.child(SptourUi.label("Код в браузере должен совпадать:", SptourUi.MUTED));
                // The code label is skipped until the auth manager has a link code.
                if (auth.linkCode() != null)
                    win.child(SptourUi.label(auth.linkCode(), SptourUi.ACCENT));
                win.child(SptourUi.buttons(W - 20,
                        SptourUi.button("Открыть страницу ещё раз", auth::openBrowser),
                        SptourUi.button("Отмена", auth::cancelLogin)));
            }
            case CHECKING -> win.child(SptourUi.label("Проверяю вход…", SptourUi.MUTED));
            // The AUTHORIZED branch is the only one where moreOpen can be true, because build
            // clears it in every other state.
            case AUTHORIZED -> {
                if (moreOpen) buildMore(win, auth);
                else buildTiles(win, modules);
            }
        }

        // подвал: статус модулей, версия, проект, отпечаток ключа
        String upd = ClientUpdater.message().isEmpty() ? "" : " · " + ClientUpdater.message();
        var foot = UIContainers.verticalFlow(Sizing.fill(100), Sizing.content());
        foot.horizontalAlignment(HorizontalAlignment.CENTER);
        // Module status is shown only to an authorized user.
        if (auth.isAuthorized())
            foot.child(SptourUi.label(modules.status(), SptourUi.MUTED).maxWidth(W - 20));
        // upd adds the updater message after a separator only when the message is non-empty.
        foot.child(SptourUi.label("SPTour " + ClientUpdater.ownVersion() + upd, SptourUi.MUTED).maxWidth(W - 20));
        foot.child(SptourUi.label("Проект: " + SptourClient.config().project().title
                + " · " + SptourClient.config().siteUrl.replaceFirst("^https?://", ""), SptourUi.MUTED)
                .maxWidth(W - 20));
        foot.child(SptourUi.label("Ключ: " + TrustedKey.fingerprint(),
                SptourUi.MUTED).maxWidth(W - 20));
        win.child(foot);
    }

    /**
     * Fills the authorized main page: state banners, then a grid of module tiles plus the fixed
     * "Метки" and "Ещё" tiles, then one full-width button per module menu entry. Statuses are
     * suppliers, so once blockReason becomes non-null, each module tile shows the red reason on
     * the next refresh.
     */
    private void buildTiles(FlowLayout win, ModuleLoader modules) {
        var items = new ArrayList<SptourUi.Tile>();

        // баннер состояния: тех. работы / вне спец-зоны
        if (Maintenance.blocked()) {
            String txt = Maintenance.message();
            win.child(SptourUi.label("§6⚒ Идут технические работы — мод временно выключен"
                    + (txt.isBlank() ? "" : "\n§7" + txt), SptourUi.MUTED).maxWidth(W - 20));
        } else if (Maintenance.on()) {
            win.child(SptourUi.label("§6⚒ Включены тех. работы: у гидов мод выключен, у вас — работает",
                    SptourUi.MUTED).maxWidth(W - 20));
        }
        // The out-of-zone warning is suppressed while blocked, so only the maintenance banner
        // shows.
        if (SpecialZone.outside()
                && !Maintenance.blocked()) {
            win.child(SptourUi.label("§c⚠ Вы вне спец-зоны (±640 блоков от спавна) — функции мода выключены",
                    SptourUi.MUTED).maxWidth(W - 20));
        }

        // плитки модулей по порядку; при блокировке вместо статуса — причина, клик не срабатывает
        modules.menuTiles().stream()
                .sorted(Comparator.comparingInt(ModuleLoader.MenuTile::order))
                .forEach(t -> items.add(new SptourUi.Tile(t.icon(), t.title(),
                        () -> SptourClient.blockReason() != null ? "§c"
                                + SptourClient.blockReason() : t.status().get(),
                        () -> {
                            // blockReason is read at click time, not build time, so a tile built
                            // while allowed still refuses to act once blocked. The message shown
                            // is the maintenance one when Maintenance.blocked(), otherwise the
                            // zone one. Both field_22787 and field_1724 are null-checked before
                            // use.
                            String why = SptourClient.blockReason();
                            if (why != null) {
                                if (field_22787 != null && field_22787.field_1724 != null)
                                    field_22787.field_1724.method_7353(class_2561.method_43470(
                                            Maintenance.blocked()
                                                    ? "§6SPTour: идут технические работы"
                                                    : "§cSPTour не работает вне спец-зоны"), true);
                                return;
                            }
                            t.action().run();
                        })));
        // The status shows on or off together with the name of the key bound to TOGGLE_POINTS.
        // Because it is a supplier, toggling updates it on refresh.
        items.add(new SptourUi.Tile(class_1802.field_8449, "Метки",
                () -> SptourClient.config().pointsVisible ? "§aвкл §8(" + SptourKeys.name(
                        SptourKeys.TOGGLE_POINTS) + ")"
                        : "§7выкл §8(" + SptourKeys.name(
                        SptourKeys.TOGGLE_POINTS) + ")",
                SptourClient::togglePoints));
        // Opening the page only sets moreOpen. The deferred rebuild then takes the buildMore
        // branch.
        items.add(new SptourUi.Tile(class_1802.field_8857, "Ещё", () -> "клавиши, сайт, выход",
                () -> { moreOpen = true; rebuild(); }));

        // сетка плиток, ниже — кнопки пунктов меню модулей
        win.child(tiles.grid(items, 3, 100, 62));
        // Module menu entries are rendered as plain buttons below the grid, in list order.
        for (var e : modules.menuEntries()) {
            win.child(SptourUi.button(e.label(), e.action())
                    .horizontalSizing(Sizing.fill(100)));
        }
    }

    /**
     * Four tiles in three columns give two rows, the second holding only "Выйти". The key tile
     * opens a class_6599 screen, passing this screen and field_22787.field_1690. The help tile
     * opens siteUrl + "/help.html" with the same call that openSite uses for siteUrl.
     */
    private void buildMore(FlowLayout win, AuthManager auth) {
        var items = List.of(
                new SptourUi.Tile(class_1802.field_8895, "Сайт гидов", () -> "отчёты, туры", SptourScreen::openSite),
                new SptourUi.Tile(class_1802.field_8788, "Клавиши", () -> "назначить свои",
                        () -> field_22787.method_1507(new class_6599(this, field_22787.field_1690))),
                new SptourUi.Tile(class_1802.field_8674, "Инструкция", () -> "как вести тур",
                        () -> class_156.method_668().method_670(SptourClient.config().siteUrl + "/help.html")),
                new SptourUi.Tile(class_1802.field_8077, "Выйти", () -> "из аккаунта", auth::logout));
        win.child(tiles.grid(items, 3, 100, 62));
        // Back clears moreOpen and rebuilds, which returns to the tile page.
        win.child(SptourUi.button("← Назад", () -> { moreOpen = false; rebuild(); })
                .horizontalSizing(Sizing.fill(100)));
    }

    private static void openSite() { class_156.method_668().method_670(SptourClient.config().siteUrl); }

    /**
     * Rebuilds are queued through class_310.method_1551().execute rather than run inline. This
     * means the tree is not cleared inside the click handler or method_25393 call that asked for
     * it.
     */
    private void rebuild() {
        // перестройка откладывается в очередь задач клиента
        class_310.method_1551().execute(() -> {
            // When no adapter exists, the queued rebuild does nothing.
            if (uiAdapter != null) {
                uiAdapter.rootComponent.clearChildren();
                build(uiAdapter.rootComponent);
            }
        });
    }

    @Override
    public void method_25393() {
        // super.method_25393 runs before the status refresh and the staleness check.
        super.method_25393();
        tiles.refresh(); // обновить статусы плиток
        var m = SptourClient.modules();
        // The rebuild happens when the auth state, the module count fingerprint or the updater
        // state differs from what build last recorded.
        if (SptourClient.auth().state() != shownState
                || m.menuEntries().size() + m.menuTiles().size() * 100 != shownEntries
                || ClientUpdater.state() != shownUpdate)
            rebuild();
    }

    /**
     * method_25419 switches to the screen passed to the constructor.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
