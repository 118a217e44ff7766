/*
 * Acts as the mod entry point, which the loader constructs with the mod event bus. It registers
 * block types, blocks, items, entities and particles, and runs the shared init. It binds the
 * server config, adds the Colossus attributes and the network payloads, and hooks the client event
 * classes only on the client side. Finally it registers gameplay events on the game bus.
 */
package net.belnenor;

import net.belnenor.client.EscalationClient;
import net.belnenor.client.EscalationClientEvents;
import net.belnenor.content.EscalationBlockTypes;
import net.belnenor.content.EscalationBlocks;
import net.belnenor.content.EscalationCreativeTabs;
import net.belnenor.content.EscalationItems;
import net.belnenor.entity.ColossusEntity;
import net.belnenor.entity.EscalationEntities;
import net.belnenor.entity.EscalationParticles;
import net.belnenor.network.StrategicNetwork;
import net.belnenor.network.ThreatHudState;
import net.belnenor.network.ThreatLevelPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod(Constants.MOD_ID)
public final class EscalationNeoForge {
    public EscalationNeoForge(IEventBus modBus, ModContainer modContainer) {
        // Block types, blocks, items and creative tab contents
        EscalationBlockTypes.BLOCK_TYPES.register(modBus);
        EscalationBlocks.BLOCKS.register(modBus);
        EscalationItems.ITEMS.register(modBus);
        modBus.addListener(EscalationCreativeTabs::addContents);

        EscalationMod.init();

        // Server tunables config
        modContainer.registerConfig(ModConfig.Type.SERVER, EscalationServerConfig.SPEC);
        // Entity registry + particles before attribute creation
        EscalationEntities.ENTITIES.register(modBus);
        EscalationParticles.PARTICLES.register(modBus);
        // Attributes are attached in the attribute-creation event, which calls COLOSSUS.get(). The
        // entity registry is registered on the bus just above, so that holder can resolve by the
        // time this listener runs.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            event.put(EscalationEntities.COLOSSUS.get(), ColossusEntity.createAttributes().build());
        });

        // Networking
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            // Payload protocol version
            PayloadRegistrar r = event.registrar("4");
            // The threat payload's handler only stores the received level into
            // ThreatHudState.target, where the client HUD can read it.
            r.playToClient(ThreatLevelPayload.TYPE, ThreatLevelPayload.STREAM_CODEC,
                    (payload, ctx) -> ThreatHudState.target = payload.tl());
            StrategicNetwork.register(r);
        });

        // Client handlers are registered only on the client distribution, so a dedicated server
        // never adds them to either bus.
        if (FMLEnvironment.getDist().isClient()) {
            modBus.register(EscalationClient.class);
            NeoForge.EVENT_BUS.register(EscalationClientEvents.class);
        }

        NeoForge.EVENT_BUS.register(EscalationEvents.class);
    }
}
