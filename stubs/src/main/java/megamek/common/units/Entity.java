/*
 * Plain stand-in for MegaMek's Entity: a unit with its identity, owner, place on the board,
 * movement points, heat, armour and internal structure per location, crew, critical slots and
 * mounted equipment, status flags, battle value and custom weapon order. Subclasses fix the
 * locations, slot layout and the rules that differ by unit type.
 */
package megamek.common.units;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import megamek.common.CriticalSlot;
import megamek.common.Player;
import megamek.common.ToHitData;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.compute.ComputeArc;
import megamek.common.enums.TechBase;
import megamek.common.enums.WeaponSortOrder;
import megamek.common.equipment.AmmoMounted;
import megamek.common.equipment.AmmoType;
import megamek.common.equipment.EquipmentFlag;
import megamek.common.equipment.EquipmentType;
import megamek.common.equipment.MiscType;
import megamek.common.equipment.Mounted;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.weapons.handlers.WeaponOrderHandler;

/**
 * A unit in a game.
 */
public abstract class Entity implements Targetable {

    public static final int LOC_NONE = -1;
    public static final int NONE = -1;

    /** MP spent this round (0 = stood still). */
    public int mpUsed;
    /** Hexes moved this round. */
    public int delta_distance;
    /** How it moved this round. */
    public EntityMovementType moved = EntityMovementType.MOVE_NONE;
    /** Heat built up this round by moving and firing, added at the end of the round. */
    public int heatBuildup;

    private int id = NONE;
    private int ownerId = NONE;
    private Player owner;
    private Game game;
    private String externalId = "";
    private String chassis = "";
    private String model = "";
    private double weight;
    private int year;
    private TechBase techBase = TechBase.IS;
    private boolean mixedTech;
    private int engineRating;
    private String armorType = "Standard";
    private String structureType = "Standard";
    private Coords position;
    private int facing;
    private int secondaryFacing;
    private int elevation;
    private int boardId;
    private int heat;
    private Crew crew;
    private int initialBV = -1;
    private boolean prone;
    private boolean shutDown;
    private boolean destroyed;
    private boolean doomed;
    private boolean done;
    private boolean deployed;
    private boolean offBoard;
    private boolean unloadedThisTurn;

    private final int[] armor;
    private final int[] rearArmor;
    private final int[] oArmor;
    private final int[] oRearArmor;
    private final int[] internal;
    private final int[] oInternal;
    protected final CriticalSlot[][] crits;

    private final List<Mounted<?>> equipment = new ArrayList<>();
    private final List<WeaponMounted> weapons = new ArrayList<>();
    private final List<AmmoMounted> ammo = new ArrayList<>();
    private final List<Mounted<?>> misc = new ArrayList<>();

    private WeaponSortOrder weaponSortOrder = WeaponSortOrder.DEFAULT;
    private Map<Integer, Integer> customWeaponOrder = new HashMap<>();

    /** A unit with that many locations, each with that many critical slots (0: as filled). */
    protected Entity(int locations, int... slots) {
        armor = new int[locations];
        rearArmor = new int[locations];
        oArmor = new int[locations];
        oRearArmor = new int[locations];
        internal = new int[locations];
        oInternal = new int[locations];
        crits = new CriticalSlot[locations][];
        for (int loc = 0; loc < locations; loc++) {
            crits[loc] = new CriticalSlot[slots.length == 0 ? 0 : slots[loc]];
        }
    }

    /** Location abbreviations in location order, as used in unit files. */
    public abstract String[] getLocationAbbrs();

    public String getLocationAbbr(int loc) {
        return loc == LOC_NONE ? "None" : getLocationAbbrs()[loc];
    }

    /** The location with that abbreviation (any case), or LOC_NONE. */
    public int getLocationFromAbbr(String abbr) {
        String[] abbrs = getLocationAbbrs();
        for (int loc = 0; loc < abbrs.length; loc++) {
            if (abbrs[loc].equalsIgnoreCase(abbr.trim())) {
                return loc;
            }
        }
        return LOC_NONE;
    }

    public int locations() {
        return armor.length;
    }

    // ---- identity and ownership

    @Override
    public int getTargetType() {
        return TYPE_ENTITY;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    /** The owning player; may be null. */
    public Player getOwner() {
        return owner;
    }

    public void setOwner(Player player) {
        owner = player;
        ownerId = player == null ? NONE : player.getId();
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public String getExternalIdAsString() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getChassis() {
        return chassis;
    }

    public String getModel() {
        return model;
    }

    public void setChassisAndModel(String chassis, String model) {
        this.chassis = chassis;
        this.model = model;
    }

    public String getShortName() {
        return (chassis + " " + model).trim();
    }

    /** Short name and, when owned, the owner's name. */
    @Override
    public String getDisplayName() {
        Player p = getOwner();
        return p == null ? getShortName() : getShortName() + " (" + p.getName() + ")";
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setTechBase(TechBase techBase, boolean mixedTech) {
        this.techBase = techBase;
        this.mixedTech = mixedTech;
    }

    public boolean isClan() {
        return techBase == TechBase.CLAN;
    }

    public boolean isMixedTech() {
        return mixedTech;
    }

    public boolean isEnemyOf(Entity other) {
        Player mine = getOwner();
        Player theirs = other.getOwner();
        return (mine != null && theirs != null) ? mine.isEnemyOf(theirs) : ownerId != other.ownerId;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    // ---- place on the board

    @Override
    public Coords getPosition() {
        return position;
    }

    public void setPosition(Coords position) {
        this.position = position;
    }

    public int getFacing() {
        return facing;
    }

    /** Sets both the facing and the torso or turret facing. */
    public void setFacing(int facing) {
        this.facing = facing;
        secondaryFacing = facing;
    }

    public int getSecondaryFacing() {
        return secondaryFacing;
    }

    /** Torso twist or turret turn. */
    public boolean canChangeSecondaryFacing() {
        return false;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    @Override
    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    /** Levels the unit rises above its base: 0 for low units and prone ones. */
    public int height() {
        return 0;
    }

    public int getHeight() {
        return height();
    }

    /** Side of this unit a shot from src strikes: 0 front, 1 rear, 2 left, 3 right. */
    public int sideTable(Coords src) {
        return sideTable(src, false, facing, position);
    }

    /**
     * As sideTable(src), for a unit standing at pos facing that way: the front within
     * frontHalfArc() degrees of the facing, the rear from 150 to 210, the sides between.
     */
    public int sideTable(Coords src, boolean usePrior, int face, Coords pos) {
        int bearing = ComputeArc.relativeBearing(pos, face, src);
        if (bearing < frontHalfArc() || bearing > 360 - frontHalfArc()) {
            return 0;
        }
        if (bearing >= 150 && bearing <= 210) {
            return 1;
        }
        return bearing < 180 ? 3 : 2;
    }

    /** Half the angle of the front side. */
    protected int frontHalfArc() {
        return 90;
    }

    /** The location a hit from that side (sideTable code) lands in on that 2d6 roll. */
    public int getHitLocation(int side, int roll) {
        return 0;
    }

    /** Firing arc of the equipment with that number, as ComputeArc codes. */
    public int getWeaponArc(int equipmentNum) {
        return getEquipment(equipmentNum).isRearMounted() ? ComputeArc.ARC_REAR : ComputeArc.ARC_FORWARD;
    }

    // ---- movement

    /** The unit's armour type by name (e.g. "Standard", "Ferro-Fibrous"), the same in every location. */
    public String getArmorType(int loc) {
        return armorType;
    }

    /** The unit's internal structure type by name (e.g. "Standard", "Endo Steel"). */
    public String getStructureType() {
        return structureType;
    }

    public void setArmorAndStructureType(String armorType, String structureType) {
        this.armorType = armorType;
        this.structureType = structureType;
    }

    public void setEngineRating(int engineRating) {
        this.engineRating = engineRating;
    }

    /** Walk (cruise) MP of the undamaged unit: engine rating over tonnage. */
    public int getOriginalWalkMP() {
        return weight <= 0 ? 0 : (int) (engineRating / weight);
    }

    /** Walk MP now, after heat and damage. */
    public int getWalkMP() {
        return getOriginalWalkMP();
    }

    public int getRunMP() {
        return (int) Math.ceil(1.5 * getWalkMP());
    }

    /** One per working jump jet. */
    public int getJumpMP() {
        int mp = 0;
        for (Mounted<?> m : misc) {
            if (m.getType().hasFlag(MiscType.F_JUMP_JET) && !m.isCrippled() && !isLocationBad(m.getLocation())) {
                mp++;
            }
        }
        return mp;
    }

    public int getAnyTypeMaxJumpMP() {
        return getJumpMP();
    }

    public boolean isAirborne() {
        return false;
    }

    public boolean isAirborneAeroOnGroundMap() {
        return false;
    }

    public boolean isAirborneVTOLorWIGE() {
        return false;
    }

    public boolean isConventionalInfantry() {
        return false;
    }

    /** The piloting skill roll before situational modifiers. */
    public ToHitData getBasePilotingRoll() {
        if (crew == null) {
            return new ToHitData(ToHitData.IMPOSSIBLE, "no pilot");
        }
        return new ToHitData(crew.getPiloting(), "piloting skill");
    }

    // ---- heat

    public int getHeat() {
        return heat;
    }

    public void setHeat(int heat) {
        this.heat = Math.max(0, heat);
    }

    /** Heat dissipated per turn by the working heat sinks. */
    public int getHeatCapacity() {
        int capacity = 0;
        for (Mounted<?> m : misc) {
            if (m.getType().hasFlag(MiscType.F_HEAT_SINK) && !m.isCrippled()
                    && !isLocationBad(m.getLocation())) {
                capacity += m.getType().hasFlag(MiscType.F_DOUBLE_HEAT_SINK) ? 2 : 1;
            }
        }
        return capacity;
    }

    public int getStandingHeat() {
        return 0;
    }

    public int getWalkHeat() {
        return 0;
    }

    public int getRunHeat() {
        return 0;
    }

    public int getSprintHeat() {
        return 0;
    }

    public int getJumpHeat(int hexesJumped) {
        return 0;
    }

    // ---- armour and structure

    public int getArmor(int loc) {
        return getArmor(loc, false);
    }

    public int getArmor(int loc, boolean rear) {
        return rear ? rearArmor[loc] : armor[loc];
    }

    public int getOArmor(int loc) {
        return getOArmor(loc, false);
    }

    public int getOArmor(int loc, boolean rear) {
        return rear ? oRearArmor[loc] : oArmor[loc];
    }

    public void setArmor(int value, int loc, boolean rear) {
        (rear ? rearArmor : armor)[loc] = Math.max(0, value);
    }

    /** Sets the armour and its undamaged value. */
    public void initializeArmor(int value, int loc, boolean rear) {
        setArmor(value, loc, rear);
        (rear ? oRearArmor : oArmor)[loc] = Math.max(0, value);
    }

    public int getInternal(int loc) {
        return internal[loc];
    }

    public int getOInternal(int loc) {
        return oInternal[loc];
    }

    public void setInternal(int value, int loc) {
        internal[loc] = Math.max(0, value);
    }

    /** Sets the structure and its undamaged value. */
    public void initializeInternal(int value, int loc) {
        internal[loc] = Math.max(0, value);
        oInternal[loc] = internal[loc];
    }

    /** Sets each location's internal structure by the unit type's standard table; other types keep theirs. */
    public void autoSetInternal() {
    }

    public boolean hasRearArmor(int loc) {
        return false;
    }

    public int getTotalArmor() {
        return Arrays.stream(armor).sum() + Arrays.stream(rearArmor).sum();
    }

    public int getTotalOArmor() {
        return Arrays.stream(oArmor).sum() + Arrays.stream(oRearArmor).sum();
    }

    public int getTotalInternal() {
        return Arrays.stream(internal).sum();
    }

    public int getTotalOInternal() {
        return Arrays.stream(oInternal).sum();
    }

    /** Destroyed: no internal structure left there. */
    public boolean isLocationBad(int loc) {
        return loc != LOC_NONE && internal[loc] <= 0;
    }

    // ---- critical slots and equipment

    public int getNumberOfCriticalSlots(int loc) {
        return crits[loc].length;
    }

    /** The slot's content, null when empty. */
    public CriticalSlot getCritical(int loc, int slot) {
        return crits[loc][slot];
    }

    /** Whether slots fill a fixed layout (Meks) rather than growing as equipment is added. */
    protected boolean hasFixedSlots() {
        return false;
    }

    /** Slots that equipment of that type fills on this kind of unit. */
    protected int slotsFor(EquipmentType type) {
        return 1;
    }

    /** Puts the slot into the first empty slot of the location, adding one when all are full. */
    protected void addCritical(int loc, CriticalSlot cs) {
        CriticalSlot[] slots = crits[loc];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = cs;
                return;
            }
        }
        crits[loc] = Arrays.copyOf(slots, slots.length + 1);
        crits[loc][slots.length] = cs;
    }

    /**
     * Mounts equipment of that type in the location (LOC_NONE: inside the engine, filling no slot),
     * filling its critical slots, and returns the mount.
     */
    public Mounted<?> addEquipment(EquipmentType type, int loc, boolean rear) {
        if (hasFixedSlots() && loc != LOC_NONE
                && Arrays.stream(crits[loc]).filter(cs -> cs == null).count() < slotsFor(type)) {
            throw new IllegalArgumentException("No room in " + getLocationAbbr(loc) + " for " + type.getName());
        }
        Mounted<?> m;
        if (type instanceof WeaponType w) {
            WeaponMounted wm = new WeaponMounted(w);
            weapons.add(wm);
            m = wm;
        } else if (type instanceof AmmoType a) {
            AmmoMounted am = new AmmoMounted(a);
            ammo.add(am);
            m = am;
        } else {
            m = new Mounted<>((MiscType) type);
            misc.add(m);
        }
        m.setLocation(loc, LOC_NONE, rear);
        equipment.add(m);
        if (loc != LOC_NONE) {
            for (int i = slotsFor(type); i > 0; i--) {
                addCritical(loc, new CriticalSlot(equipment.size() - 1, m));
            }
        }
        return m;
    }

    /** Feeds each weapon that has no loaded bin from the first fitting bin with shots left. */
    public void linkAmmo() {
        for (WeaponMounted w : weapons) {
            AmmoMounted linked = w.getLinkedAmmo();
            if (linked == null || linked.getUsableShotsLeft() == 0) {
                List<AmmoMounted> bins = getAmmo(w);
                w.setLinkedAmmo(bins.isEmpty() ? linked : bins.get(0));
            }
        }
    }

    /** The equipment with that number, null if none. */
    public Mounted<?> getEquipment(int num) {
        return num >= 0 && num < equipment.size() ? equipment.get(num) : null;
    }

    /** The equipment number of the mount, -1 if not on this unit. */
    public int getEquipmentNum(Mounted<?> mounted) {
        return equipment.indexOf(mounted);
    }

    public List<WeaponMounted> getWeaponList() {
        return weapons;
    }

    public List<AmmoMounted> getAmmo() {
        return ammo;
    }

    /** Bins with shots left that the weapon can fire from. */
    public List<AmmoMounted> getAmmo(WeaponMounted weapon) {
        List<AmmoMounted> out = new ArrayList<>();
        for (AmmoMounted a : ammo) {
            if (a.getType().fits(weapon.getType()) && a.getUsableShotsLeft() > 0) {
                out.add(a);
            }
        }
        return out;
    }

    public List<Mounted<?>> getMisc() {
        return misc;
    }

    public boolean hasWorkingMisc(EquipmentFlag flag) {
        for (Mounted<?> m : misc) {
            if (m.getType().hasFlag(flag) && !m.isCrippled()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the weapon can fire: undamaged, in a sound location, and fed if it needs ammo. */
    public boolean canFire(WeaponMounted w) {
        return !w.isCrippled() && !isLocationBad(w.getLocation())
                && (w.getType().getAmmoType() == AmmoType.AmmoTypeEnum.NA || !getAmmo(w).isEmpty());
    }

    // ---- status

    public boolean isProne() {
        return prone;
    }

    public void setProne(boolean prone) {
        this.prone = prone;
    }

    public boolean isShutDown() {
        return shutDown;
    }

    public void setShutDown(boolean shutDown) {
        this.shutDown = shutDown;
    }

    /** Removed from play as destroyed. */
    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /** Will be destroyed at the end of the phase. */
    public boolean isDoomed() {
        return doomed;
    }

    public void setDoomed(boolean doomed) {
        this.doomed = doomed;
    }

    /** Has acted in this phase. */
    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDeployed() {
        return deployed;
    }

    public void setDeployed(boolean deployed) {
        this.deployed = deployed;
    }

    public boolean isOffBoard() {
        return offBoard;
    }

    public boolean isUnloadedThisTurn() {
        return unloadedThisTurn;
    }

    /** Damage that destroys the unit: a vital location lost, or the crew dead. */
    public boolean hasFatalDamage() {
        return crew != null && crew.isDead();
    }

    /** Cannot move this round: shut down, or for good (a dead crew counts). */
    public boolean isImmobile() {
        return shutDown || isPermanentlyImmobilized(true);
    }

    /** Cannot move again this game (with checkCrew, a dead crew counts). */
    public boolean isPermanentlyImmobilized(boolean checkCrew) {
        return (checkCrew && crew != null && crew.isDead()) || getOriginalWalkMP() == 0;
    }

    /** Damage that takes the unit out of the fight without destroying it (type rules). */
    protected boolean hasCripplingDamage() {
        return false;
    }

    /**
     * Crippled: immobile for good, crippling damage of its type, a fifth or less of its armour
     * left, no weapon left that can fire, or (checkCrew) a crew with four or more hits.
     */
    public boolean isCrippled(boolean checkCrew) {
        if (checkCrew && crew != null && crew.getHits() >= 4) {
            return true;
        }
        return isPermanentlyImmobilized(false) || hasCripplingDamage()
                || (getTotalOArmor() > 0 && getTotalArmor() * 5 <= getTotalOArmor())
                || weapons.stream().noneMatch(this::canFire);
    }

    // ---- battle value

    public int getInitialBV() {
        return initialBV;
    }

    public void setInitialBV(int bv) {
        initialBV = bv;
    }

    /**
     * Battle value: armour and structure scaled by how hard the unit is to hit, plus its working
     * weapons and usable ammo scaled by its speed, then (unless ignoreSkill) by the crew's skill.
     */
    public int calculateBattleValue(boolean ignoreC3, boolean ignoreSkill) {
        int speed = Math.max(getRunMP(), getJumpMP());
        int tmm = Math.min(5, Compute.getTargetMovementModifier(speed, false, false, game).getValue());
        double defensive = (2.5 * getTotalArmor() + 1.5 * getTotalInternal()) * (1 + tmm / 10.0);
        double offensive = 0;
        for (WeaponMounted w : weapons) {
            if (!w.isCrippled()) {
                offensive += w.getType().getBV();
            }
        }
        for (AmmoMounted a : ammo) {
            if (a.getUsableShotsLeft() > 0 && weapons.stream().anyMatch(w -> a.getType().fits(w.getType()))) {
                offensive += a.getType().getBV();
            }
        }
        offensive *= Math.max(0.5, 1 + (speed - 5) / 10.0);
        double bv = defensive + offensive;
        if (!ignoreSkill && crew != null) {
            bv *= 1 + 0.1 * (4 - crew.getGunnery()) + 0.05 * (5 - crew.getPiloting());
        }
        return (int) Math.round(bv);
    }

    /** The unit's battle value now. */
    public int getStrength() {
        return calculateBattleValue(false, false);
    }

    // ---- custom weapon order

    public WeaponSortOrder getWeaponSortOrder() {
        return weaponSortOrder;
    }

    public void setWeaponSortOrder(WeaponSortOrder order) {
        weaponSortOrder = order;
    }

    /** Equipment number to its place in the custom order. */
    public Map<Integer, Integer> getCustomWeaponOrder() {
        return customWeaponOrder;
    }

    public void setCustomWeaponOrder(Map<Integer, Integer> order) {
        customWeaponOrder = order;
    }

    /** Takes the order stored for this chassis and model, if one is. */
    public void loadDefaultCustomWeaponOrder() {
        WeaponOrderHandler.WeaponOrder stored = WeaponOrderHandler.getWeaponOrder(chassis, model);
        if (stored != null) {
            weaponSortOrder = stored.sortOrder();
            customWeaponOrder = new HashMap<>(stored.order());
        }
    }
}
