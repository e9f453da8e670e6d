/*
 * Checks that a whole-build import of the racer, sent through the client API into the open
 * workbench, answers MISSING_PARTS while the player lacks the parts and APPLIED once the
 * disassembled parts are in the inventory, which then empties into the workbench's preview.
 */
package de.synetra.propwash.apiimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.api.PropwashApi;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportStatus;
import de.synetra.propwash.api.client.PropwashClientApi;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.content.WorkbenchTest;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;

import org.junit.jupiter.api.Test;

class ImportTest {

    @Test
    void apiImportsBuildIntoOpenWorkbench() throws Throwable {
        ModClassLoader.run("fabric", ImportTest.class, "importBuild");
    }

    public static void importBuild() throws Exception {
        ExampleHost host = Joined.start();
        DroneWorkbenchMenu menu = WorkbenchTest.open(host);
        var request = ImportRequest.wholeBuild(PropwashApi.builds().read(DroneAssembly.preset(DroneBuild.RACER)).orElseThrow());

        // The answer is a future; getNow(null) after one tick expects the reply to have arrived in
        // that tick, otherwise it is null and the status call fails.
        var answer = PropwashClientApi.sendImport(request);
        host.tick();
        assertEquals(ImportStatus.MISSING_PARTS, answer.getNow(null).status());
        // With the parts in the inventory they are taken from there.
        DroneAssembly.disassemble(DroneAssembly.preset(DroneBuild.RACER)).forEach(host.player.getInventory()::add);
        answer = PropwashClientApi.sendImport(request);
        host.tick();
        assertEquals(ImportStatus.APPLIED, answer.getNow(null).status());
        assertEquals(DroneBuild.RACER, menu.resultPreview().get(CoreComponents.DRONE_BUILD.get()));
        // An empty inventory shows that the parts were taken, not only checked for.
        assertTrue(host.player.getInventory().isEmpty());
    }
}
