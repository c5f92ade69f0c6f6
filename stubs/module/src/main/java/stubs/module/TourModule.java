// Стенд: модуль панели, который отдаёт сайт SPTour, — простая замена настоящего модуля сайта, не он сам.
// На class path клиента его нет: мод получает его только скачиванием с сайта.
package stubs.module;

import java.util.UUID;

import net.minecraft.class_1802;
import net.minecraft.class_310;

import ru.obdevel.sptour.client.api.ModuleContext;
import ru.obdevel.sptour.client.api.SptourModule;
import ru.obdevel.sptour.client.api.TourHighlight;

public final class TourModule implements SptourModule {
    @Override
    public void onEnable(ModuleContext ctx) {
        ctx.addMenuTile(10, class_1802.field_8895, "Подсветка", () -> "отмечено: " + TourHighlight.count(), () -> {
            UUID me = class_310.method_1551().method_1548().method_44717();
            boolean on = TourHighlight.toggle(me);
            ctx.logger().info("Подсветка {}: {}", me, on ? "включена" : "снята");
        });
        ctx.addMenuEntry("Снять подсветку", TourHighlight::clear);
    }

    @Override
    public void onDisable() {
        TourHighlight.clear();
    }
}
