package de.synetra.propwash.apiimpl.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportStatus;
import de.synetra.propwash.api.build.ImportTarget;
import de.synetra.propwash.api.build.TuneSpec;
import de.synetra.propwash.api.client.ClientTune;
import de.synetra.propwash.api.client.OsdLayoutAccess;
import de.synetra.propwash.api.client.OsdLayoutSpec;
import de.synetra.propwash.apiimpl.BuildAccessImpl;
import de.synetra.propwash.apiimpl.Conversions;
import de.synetra.propwash.apiimpl.ImportPayloads;
import de.synetra.propwash.apiimpl.ImportWire;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartAvailability;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.drone.client.TuneAccess;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdLayoutCodec;
import de.synetra.propwash.osd.client.OsdClient;
import de.synetra.propwash.ui.client.ConfiguratorScreen;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Client-seitige Implementierung der Erweiterungsfläche.
 *
 * <p>Bündelt, was ein Addon auf der Client-Seite anfragen darf: die gehaltene
 * Drohne lesen, eine Einbau-Anfrage losschicken, die Vorschau rendern und den
 * Konfigurator öffnen ({@link #heldDrone}, {@link #sendImport},
 * {@link #renderPreview}, {@link #openConfigTab}). Was der Server bestätigt,
 * geht an den wartenden {@link CompletableFuture} zurück.
 */
public final class ClientApiImpl {
	/**
	 * Anfragen, deren Antwort vom Server noch aussteht.
	 */
	public static final PendingImports PENDING = new PendingImports();

	private ClientApiImpl() {}

	/**
	 * Zugriff auf das OSD-Layout. Fremde Layouts werden vor dem Übernehmen
	 * dekodiert; ein Layout, das daran scheitert, wird abgelehnt.
	 */
	public static final OsdLayoutAccess OSD = new OsdLayoutAccess() {
		@Override
		public OsdLayoutSpec current() {
			// The current layout is always reported as version 1 of the encoded config.
			return new OsdLayoutSpec(1, OsdLayoutCodec.encode(OsdClient.CONFIG.get()));
		}

		@Override
		public OsdLayoutSpec defaults() {
			return new OsdLayoutSpec(1, OsdLayoutCodec.encode(OsdConfig.defaults()));
		}

		@Override
		public boolean apply(OsdLayoutSpec layout) {
			if (layout == null) {
				return false;
			}
			try {
				// The current config is the base for decoding. The set only runs if decoding
				// returned without throwing, and only IllegalArgumentException is turned into
				// false.
				OsdClient.CONFIG.set(OsdLayoutCodec.decode(layout.json(), OsdClient.CONFIG.get()));
				return true;
			} catch (IllegalArgumentException e) {
				// Ein abgelehntes Layout erreicht die Konfiguration nie.
				Constants.LOG.debug("OSD-Layout eines Addons abgelehnt: {}", e.getMessage());
				return false;
			}
		}

		@Override
		public boolean validate(OsdLayoutSpec layout) {
			// Validation decodes against the defaults, not the current config, so it does not show
			// what apply would produce.
			return validOsd(layout);
		}
	};

	/** Zugriff auf die Abstimmung über {@code TuneAccess}. */
	public static final ClientTune TUNE = new ClientTune() {
		@Override
		public boolean available() {
			return TuneAccess.INSTANCE.available();
		}

		@Override
		public TuneSpec current() {
			return Conversions.tune(TuneAccess.INSTANCE.current());
		}

		@Override
		public TuneSpec defaults() {
			return Conversions.tune(TuneAccess.INSTANCE.defaults());
		}

		@Override
		public boolean apply(TuneSpec tune) {
			// Ein fehlendes Tune meldet "nicht angewandt" statt einer NPE.
			return tune != null && TuneAccess.INSTANCE.apply(Conversions.tune(tune));
		}
	};

	/**
	 * Die Drohne in der Haupthand des Spielers, falls sie sich lesen lässt.
	 */
	public static Optional<DroneData> heldDrone() {
		LocalPlayer player = Minecraft.getInstance().player;
		// Without a player, for example outside a world, no drone can be read.
		if (player == null) {
			return Optional.empty();
		}
		return BuildAccessImpl.INSTANCE.read(player.getMainHandItem());
	}

	/** Prüft, ob sich das Layout gegen die Standardwerte dekodieren lässt. */
	public static boolean validOsd(OsdLayoutSpec layout) {
		if (layout == null) {
			return false;
		}
		try {
			OsdLayoutCodec.decode(layout.json(), OsdConfig.defaults());
			return true;
		} catch (IllegalArgumentException e) {
			Constants.LOG.debug("OSD-Layout eines Addons ungültig: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Schickt eine Einbau-Anfrage an den Server; mit Ziel Werkbank geht sie an das
	 * offene Werkbank-Menü. Das Ergebnis folgt später.
	 */
	public static CompletableFuture<ImportResult> sendImport(ImportRequest request) {
		Objects.requireNonNull(request, "request");
		// Every other target sends -1 as the container id. A workbench target with no workbench
		// menu open also sends -1.
		int containerId = request.target() == ImportTarget.WORKBENCH ? openWorkbench() : -1;
		return send(containerId, request);
	}

	/**
	 * Schickt eine Einbau-Anfrage an das Menü mit der angegebenen Kennung.
	 */
	public static CompletableFuture<ImportResult> sendWorkbenchImport(int containerId, ImportRequest request) {
		Objects.requireNonNull(request, "request");
		return send(containerId, request);
	}

	/**
	 * Zeichnet die Vorschau der Drohne in das angegebene Rechteck.
	 */
	public static void renderPreview(GuiGraphicsExtractor graphics, DroneData drone,
			int x0, int y0, int x1, int y1, float yawDegrees) {
		// Missing arguments or a build that cannot be converted draw nothing. The preview always
		// shows unworn parts.
		if (graphics == null || drone == null) {
			return;
		}
		Optional<DroneBuild> build = Conversions.build(drone.build());
		if (build.isEmpty()) {
			return;
		}
		DronePreview.render(graphics, build.get(), PartWear.PRISTINE,
				Conversions.paint(drone.paint()), x0, y0, x1, y1, yawDegrees);
	}

	/**
	 * Wie {@link #renderPreview(GuiGraphicsExtractor, DroneData, int, int, int, int, float)},
	 * aber mit vorgegebenem Maßstab in Pixeln pro Millimeter.
	 */
	public static void renderPreview(GuiGraphicsExtractor graphics, DroneData drone,
			int x0, int y0, int x1, int y1, float yawDegrees, float pixelsPerMillimetre) {
		// NaN passes the <= 0 test, so the isFinite check is what rejects NaN and both infinities.
		if (graphics == null || drone == null
				|| pixelsPerMillimetre <= 0f || !Float.isFinite(pixelsPerMillimetre)) {
			return;
		}
		Optional<DroneBuild> build = Conversions.build(drone.build());
		if (build.isEmpty()) {
			return;
		}
		DronePreview.renderAtScale(graphics, build.get(), PartWear.PRISTINE,
				Conversions.paint(drone.paint()), x0, y0, x1, y1, yawDegrees, pixelsPerMillimetre);
	}

	/**
	 * Öffnet den Konfigurator mit dem angegebenen Reiter.
	 */
	public static boolean openConfigTab(String tabId, @Nullable Screen parent) {
		return ConfiguratorScreen.openTab(parent, tabId);
	}

	/** Kennung des offenen Werkbank-Menüs oder {@code -1}. */
	public static int openWorkbench() {
		LocalPlayer player = Minecraft.getInstance().player;
		// The pattern match is also false when no menu is open.
		if (player != null && player.containerMenu instanceof DroneWorkbenchMenu menu) {
			return menu.containerId;
		}
		return -1;
	}

	/**
	 * Reicht ein Ergebnis des Servers an die wartende Anfrage weiter; unbekannte
	 * Kennungen werden ignoriert.
	 */
	static void onResult(ImportPayloads.ImportResultS2C payload) {
		// Results that arrive after a timeout or a disconnect find no open id and are discarded.
		PENDING.complete(payload.requestId(), payload.result());
	}

	private static CompletableFuture<ImportResult> send(int containerId, ImportRequest request) {
		// Teile, die auf diesem Server inaktiv sind, werden gar nicht erst geschickt.
		List<Identifier> inactive = request.data().build().allParts().stream()
				.filter(id -> !PartAvailability.active(id)).distinct().toList();
		if (!inactive.isEmpty()) {
			Constants.LOG.info("Propwash: Import nicht an den Server geschickt, Teile auf diesem Server inaktiv: {}", inactive);
			// No ticket is opened here, so the pending table does not change.
			return CompletableFuture.completedFuture(new ImportResult(
					ImportStatus.UNKNOWN_PARTS, Set.of(), inactive, Map.of()));
		}
		ImportWire wire = ImportWire.of(request);
		int bytes = wire.encodedBytes();
		// Requests above 30000 encoded bytes are answered locally as INVALID and are never sent.
		if (bytes > 30000) {
			// Zu große Anfragen gelten als Formfehler und werden nicht gesendet.
			Constants.LOG.debug("Import-Anfrage zu groß ({} Bytes), nicht gesendet", bytes);
			return CompletableFuture.completedFuture(ImportResult.of(ImportStatus.INVALID));
		}
		// The id must be in the table before the packet goes out, or a fast reply would find
		// nothing to complete.
		PendingImports.Ticket ticket = PENDING.open();
		if (!ClientNet.sendToServer(new ImportPayloads.ImportC2S(ticket.id(), containerId, wire))) {
			// Ohne Verbindung zum Server bleibt die Anfrage nicht offen.
			PENDING.complete(ticket.id(), ImportResult.of(ImportStatus.NO_TARGET));
		}
		return ticket.future();
	}
}
