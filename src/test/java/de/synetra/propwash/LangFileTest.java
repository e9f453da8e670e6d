package de.synetra.propwash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.synetra.propwash.content.ItemHelp;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.guide.training.Curriculum;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.osd.OsdElement;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.trick.TrickType;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class LangFileTest {

    @Test
    void keysOfEveryFamilyResolveToEnglish() {
        GuideScenes.bootstrap();
        List<String> keys = List.of(ItemHelp.SHIFT_KEY, OsdElement.values()[0].translationKey(),
                TrickType.values()[0].translationKey(), SwitchFunction.ARM.translationKey(),
                PartCategory.MOTOR.translationKey(), WorldRuleSpecs.WIND.translationKey(),
                KeyDefaults.mappingName("drone_arm"), GuideScenes.all().getFirst().titleKey(),
                Curriculum.lessons().getFirst().titleKey(), "part.propwash.m2207_1750", "block.propwash.drone_workbench");
        for (String key : keys) {
            assertNotEquals(key, Component.translatable(key).getString(), key);
        }
        // Arguments fill the placeholders.
        assertEquals("Step 2/5", Component.translatable("propwash.guide.player.step", 2, 5).getString());
    }
}
