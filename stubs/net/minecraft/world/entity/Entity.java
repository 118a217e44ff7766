// Stand-in for Minecraft's Entity: position, motion with gravity onto the ground, tags, riding, names.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public double fallDistance;
    public boolean hurtMarked;
    public int tickCount;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible, silent, invulnerable, noGravity, sprinting, swimming, shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ---- identity ----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return level.damageSources(); }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public Set<String> entityTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getName() { return customName != null ? customName : type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(Component name) { this.customName = name; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isSilent() { return silent; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isNoGravity() { return noGravity; }

    // ---- position and motion ----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getY(double fraction) { return y + getBbHeight() * fraction; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        for (Entity passenger : passengers) passenger.setPos(x, y + getBbHeight(), z);
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void snapTo(double x, double y, double z) { setPos(x, y, z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }

    public void teleportTo(double x, double y, double z) {
        stopRiding();
        setPos(x, y, z);
        fallDistance = 0;
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    /**
     * Head and body share one yaw here, so setYHeadRot turns the body; Minecraft's Entity returns
     * 0 and ignores the setter, leaving a separate head yaw to LivingEntity.
     */
    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float rot) { setYRot(rot); }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    /**
     * Sets hurtMarked, which Minecraft's push leaves alone; there it sets hasImpulse, and
     * hurtMarked comes from knockback on a hit.
     */
    public void push(double dx, double dy, double dz) {
        this.deltaMovement = deltaMovement.add(dx, dy, dz);
        this.hurtMarked = true;
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public float getBbWidth() { return type.getWidth() * getScale(); }

    public float getBbHeight() { return type.getHeight() * getScale(); }

    public float getScale() { return 1.0F; }

    public void refreshDimensions() {}

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public float getEyeHeight() { return getBbHeight() * 0.85F; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /**
     * partialTick is ignored, unlike Minecraft, which interpolates between the last and the
     * current tick's positions.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        // Uses Minecraft's formula but ignores partialTick: yRot 0, xRot 0 gives (0, 0, 1); yRot
        // 90 gives (-1, 0, 0).
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /**
     * Reads only the fluid at the feet block, while Minecraft uses a flag updated each tick from
     * the fluids the bounding box touches.
     */
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }

    public boolean isUnderWater() { return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER); }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
        // Shifting sets the pose at once, so isCrouching follows it; in Minecraft the shift flag
        // and the pose are set separately, the pose on the player's own pose update.
        setPose(down ? Pose.CROUCHING : Pose.STANDING);
    }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    // ---- riding ----

    public boolean startRiding(Entity mount) { return startRiding(mount, false, true); }

    public boolean startRiding(Entity mount, boolean force, boolean sendEvent) {
        // force and sendEvent are ignored and only riding itself or its own passenger is refused;
        // Minecraft also refuses the current vehicle and any entity further up the chain, and
        // checks canRide and canAddPassenger unless forced.
        if (mount == this || mount.vehicle == this) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        setPos(mount.x, mount.y + mount.getBbHeight(), mount.z);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
    }

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public List<Entity> getPassengers() { return passengers; }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    // ---- life ----

    public boolean isAlive() { return removalReason == null; }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** A player's client starts and stops tracking this entity; nothing is sent here. */
    public void startSeenByPlayer(ServerPlayer player) {}

    public void stopSeenByPlayer(ServerPlayer player) {}

    /**
     * Always false here, while Minecraft's Entity declares hurtServer abstract so each kind
     * handles its own damage.
     */
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }

    /** A player right-clicks this entity; most entities do nothing. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public void tick() {
        tickCount++;
        // Every entity that isn't riding falls and slides each tick here; Minecraft's Entity.tick
        // only runs baseTick and leaves movement to subclasses.
        if (!isPassenger()) applyMotion();
    }

    /** One tick of motion: gravity, landing on solid blocks, stopping at walls, drag. */
    protected void applyMotion() {
        Vec3 motion = deltaMovement;
        // Solid ground and walls are single points tested with blocksMotion, not Minecraft's sweep
        // of the bounding box against block collision shapes.
        boolean supported = solidAt(x, y - 0.05, z);
        if (!noGravity && !(supported && motion.y <= 0)) motion = motion.add(0, -GRAVITY, 0);
        if (supported && motion.y < 0) motion = new Vec3(motion.x, 0, motion.z);
        double nx = x + motion.x, ny = y + motion.y, nz = z + motion.z;
        horizontalCollision = false;
        if ((motion.x != 0 || motion.z != 0) && (solidAt(nx, y, nz) || getBbHeight() > 1 && solidAt(nx, y + 1, nz))) {
            horizontalCollision = true;
            nx = x;
            nz = z;
            motion = new Vec3(0, motion.y, 0);
        }
        if (motion.y < 0 && solidAt(nx, ny, nz)) ny = Math.floor(ny) + 1;
        onGround = motion.y <= 0 && solidAt(nx, ny - 0.05, nz);
        if (onGround) {
            motion = new Vec3(motion.x, 0, motion.z);
            if (fallDistance > 0) checkFallDamage();
        } else if (motion.y < 0) {
            fallDistance -= motion.y;
        }
        setPos(nx, ny, nz);
        // 0.546 is the ordinary block friction 0.6 times 0.91, as Minecraft uses, but no block's
        // own friction (ice, say) is read, and horizontal speed under 0.003 drops to zero.
        double drag = onGround ? 0.546 : 0.91;
        double mx = Math.abs(motion.x * drag) < 0.003 ? 0 : motion.x * drag;
        double mz = Math.abs(motion.z * drag) < 0.003 ? 0 : motion.z * drag;
        deltaMovement = new Vec3(mx, motion.y * 0.98, mz);
    }

    private boolean solidAt(double px, double py, double pz) {
        return level.getBlockState(BlockPos.containing(px, py, pz)).blocksMotion();
    }

    /** Landing after a fall; living entities take fall damage. */
    protected void checkFallDamage() {
        fallDistance = 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + position() + "]";
    }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
