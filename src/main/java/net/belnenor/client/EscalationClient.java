/*
 * Registers the mod's client-side hooks, one static handler per registration event: entity
 * renderers, two HUD layers drawn above everything else, handlers for two server-to-client
 * payloads, and particle sprite providers. Each handler runs when its event fires and keeps no
 * state of its own. The strategic snapshot handler is the only code here that writes shared state:
 * it stores each snapshot in StrategicClientState before deciding whether to open or refresh the
 * war table screen.
 */
package net.belnenor.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import net.belnenor.entity.ColossusEntity;
import net.belnenor.entity.EscalationEntities;
import net.belnenor.entity.EscalationParticles;
import net.belnenor.network.FieldManualOpenPayload;
import net.belnenor.network.StrategicSnapshotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client-only event wiring for entity renderers, HUD layers, payload handlers and particles.
 */
public final class EscalationClient {

    @SubscribeEvent
    static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The vanilla zombie and skeleton types get their renderers from SwimmingRenderers instead
        // of the defaults.
        event.registerEntityRenderer(EntityTypes.ZOMBIE, SwimmingRenderers.SwimmingZombieRenderer::new);
        event.registerEntityRenderer(EntityTypes.SKELETON, SwimmingRenderers.SwimmingSkeletonRenderer::new);
        // The colossus uses an anonymous GeckoLib renderer whose defaulted model is looked up from
        // the entity type, so the registry object must already be populated when this event fires.
        event.registerEntityRenderer(EscalationEntities.COLOSSUS.get(),
                context -> new GeoEntityRenderer<ColossusEntity, LivingEntityRenderState>(context,
                        new DefaultedEntityGeoModel<ColossusEntity>(EscalationEntities.COLOSSUS.get())) {
                    @Override
                    public int getRenderColor(ColossusEntity colossus, Void state, float partialTick) {
                        // Tint the model by colossus stage.
                        return switch (colossus.getStage()) {
                            // Stages 1, 2 and 3 each get their own tint; any other stage value,
                            // including 0 or anything above 3, falls to the default case.
                            case 1 -> 0xFF8E99A3;
                            case 2 -> 0xFFE8D9B8;
                            case 3 -> 0xFFFF8A55;
                            default -> 0xFF7A55E0;
                        };
                    }
                });
    }

    @SubscribeEvent
    static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Both layers are keyed by an id in the "escalation" namespace and drawn by the method
        // references given.
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("escalation", "threat_hud"), ThreatHud::render);
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("escalation", "strategic_hud"), StrategicHud::render);
    }

    @SubscribeEvent
    static void onRegisterClientPayloads(RegisterClientPayloadHandlersEvent event) {
        // enqueueWork defers opening the screen to the client main thread, because the payload
        // handler itself may be running on a network thread.
        event.register(FieldManualOpenPayload.TYPE, (payload, context) ->
                context.enqueueWork(() -> Minecraft.getInstance().setScreenAndShow(new FieldManualScreen(payload.edition()))));
        // The snapshot is stored before anything else, so HUD code that reads StrategicClientState
        // sees it even when openScreen is false and the handler stops there.
        event.register(StrategicSnapshotPayload.TYPE, (payload, context) -> context.enqueueWork(() -> {
            StrategicClientState.receive(payload);
            if (!payload.openScreen()) return;
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.gui.screen();
            // An open war table is refreshed in place, keeping the screen instance; otherwise a
            // new one replaces whatever screen is showing.
            if (current instanceof WarTableScreen warTableScreen) warTableScreen.updateSnapshot(payload);
            else minecraft.setScreenAndShow(new WarTableScreen(payload));
        }));
    }

    @SubscribeEvent
    static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // The three shockwave types share one provider class and the two ember types share
        // another; each registration still gets its own sprite set.
        event.registerSpriteSet(EscalationParticles.SHOCKWAVE.get(), EscalationParticleFx.Shockwave.Provider::new);
        event.registerSpriteSet(EscalationParticles.SHOCKWAVE_DREAD.get(), EscalationParticleFx.Shockwave.Provider::new);
        event.registerSpriteSet(EscalationParticles.SHOCKWAVE_CRIMSON.get(), EscalationParticleFx.Shockwave.Provider::new);
        event.registerSpriteSet(EscalationParticles.EMBER.get(), EscalationParticleFx.Ember.Provider::new);
        event.registerSpriteSet(EscalationParticles.SOUL_EMBER.get(), EscalationParticleFx.Ember.Provider::new);
        event.registerSpriteSet(EscalationParticles.DEBRIS.get(), EscalationParticleFx.Debris.Provider::new);
        event.registerSpriteSet(EscalationParticles.DREAD_MIST.get(), EscalationParticleFx.DreadMist.Provider::new);
    }
}
