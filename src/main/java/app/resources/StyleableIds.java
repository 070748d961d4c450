/*
 * Holds a fixed table of int arrays of ids and, for some arrays, named int constants that give the
 * position of one id inside the array whose number they share. Nothing here computes anything:
 * each array is created once during class initialization, and each INDEX constant is a literal
 * that stays correct only while its array keeps the order written here. For example
 * ATTRS_19_INDEX_6 is 6, which in the seven-element ATTRS_19 selects the last id, 2130969630. Many
 * arrays share ids, but an id's position belongs to one array, so an index constant of one array
 * cannot be used on another.
 */
package app.resources;

/**
 * Every member is a static field, so the class serves as a namespace reached through its name.
 * Because it is abstract, a direct new StyleableIds() does not compile, although a subclass could
 * still be declared.
 */
public abstract class StyleableIds {
   /**
    * Twenty-nine ids in ascending order, with no INDEX constants beside it. As with every array
    * field here, final fixes only the reference: the array object is built once in the static
    * initializer, and the same object is handed to every reader.
    */
   public static final int[] ATTRS_1 = new int[]{2130968647, 2130968654, 2130968655, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968855, 2130968883, 2130968884, 2130968910, 2130969010, 2130969017, 2130969023, 2130969024, 2130969027, 2130969041, 2130969061, 2130969178, 2130969282, 2130969338, 2130969357, 2130969358, 2130969455, 2130969459, 2130969558, 2130969570};
   /**
    * Single-element arrays like this one and ATTRS_3 make position 0 the only in-range read. The
    * id 16842931 also opens ATTRS_40 and ATTRS_62, where it sits at position 0 as well.
    */
   public static final int[] ATTRS_2 = new int[]{16842931};
   public static final int[] ATTRS_3 = new int[]{16843071};
   /**
    * Zero-length array: a loop over it runs no iterations, and reading any position, even 0,
    * throws ArrayIndexOutOfBoundsException. No INDEX constants go with it, since it has no valid
    * position to name.
    */
   public static final int[] ATTRS_4 = new int[0];
   /**
    * Five of these six ids also appear in ATTRS_1, but at other positions. 2130969010 is at
    * position 3 here and at position 13 in ATTRS_1, so a position taken from one array does not
    * carry over to another.
    */
   public static final int[] ATTRS_5 = new int[]{2130968647, 2130968654, 2130968774, 2130969010, 2130969459, 2130969570};
   public static final int[] ATTRS_6 = new int[]{2130968937, 2130969047};
   /**
    * Eight ids with no constants. The first, 16842994, is also at position 1 of ATTRS_116 and of
    * ATTRS_130.
    */
   public static final int[] ATTRS_7 = new int[]{16842994, 2130968701, 2130968702, 2130969166, 2130969167, 2130969277, 2130969409, 2130969411};
   /**
    * Holds the same six ids, in the same order, as ATTRS_111. The two are separate array objects,
    * so == between them is false while java.util.Arrays.equals reports true.
    */
   public static final int[] ATTRS_8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static final int[] ATTRS_9 = new int[]{16842960, 16843161};
   public static final int[] ATTRS_10 = new int[]{16843161, 16843849, 16843850, 16843851};
   public static final int[] ATTRS_11 = new int[]{16842964, 16843919, 16844096, 2130968910, 2130968938, 2130969156, 2130969157, 2130969448};
   public static final int[] ATTRS_12 = new int[]{2130969442, 2130969443, 2130969445, 2130969446};
   public static final int[] ATTRS_13 = new int[]{2130969154, 2130969155};
   public static final int[] ATTRS_14 = new int[]{16843033, 2130969432, 2130969556, 2130969557};
   public static final int[] ATTRS_15 = new int[]{16843074, 2130969552, 2130969553, 2130969554};
   public static final int[] ATTRS_16 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
   public static final int[] ATTRS_17 = new int[]{16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968892, 2130968893, 2130968894, 2130968895, 2130968897, 2130968898, 2130968899, 2130968900, 2130968913, 2130968965, 2130968987, 2130968997, 2130969085, 2130969159, 2130969508, 2130969536};
   /**
    * A long list that begins with two small ids, 16842839 and 16842926, followed by an ascending
    * run of large ones. No INDEX constants accompany it, so none of its positions is named here.
    */
   public static final int[] ATTRS_18 = new int[]{16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968614, 2130968617, 2130968618, 2130968619, 2130968620, 2130968640, 2130968677, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968704, 2130968705, 2130968728, 2130968737, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968795, 2130968796, 2130968803, 2130968827, 2130968874, 2130968879, 2130968880, 2130968885, 2130968887, 2130968902, 2130968903, 2130968906, 2130968907, 2130968909, 2130969023, 2130969039, 2130969162, 2130969163, 2130969164, 2130969165, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969310, 2130969311, 2130969312, 2130969337, 2130969339, 2130969362, 2130969364, 2130969365, 2130969366, 2130969383, 2130969388, 2130969390, 2130969391, 2130969422, 2130969423, 2130969471, 2130969519, 2130969521, 2130969522, 2130969523, 2130969525, 2130969526, 2130969527, 2130969528, 2130969531, 2130969532, 2130969572, 2130969573, 2130969574, 2130969575, 2130969631, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650};
   /**
    * Seven ids, each position named by one of the seven constants that follow. Those constants
    * hold only for this exact order. Inserting an id at position 2 would leave ATTRS_19_INDEX_2
    * pointing at the new id, would leave INDEX_2 through INDEX_6 each one short, and would give
    * the new eighth slot no name.
    */
   public static final int[] ATTRS_19 = new int[]{2130968648, 2130968658, 2130968660, 2130969025, 2130969235, 2130969290, 2130969630};
   /**
    * The index fields are static final ints with constant initializers, so they are compile-time
    * constants and the Java compiler copies their values into the classes that use them. After a
    * value changes, those classes must be recompiled, or they keep the old number.
    */
   public static final int ATTRS_19_INDEX_0 = 0;
   public static final int ATTRS_19_INDEX_1 = 1;
   public static final int ATTRS_19_INDEX_2 = 2;
   public static final int ATTRS_19_INDEX_3 = 3;
   public static final int ATTRS_19_INDEX_4 = 4;
   public static final int ATTRS_19_INDEX_5 = 5;
   public static final int ATTRS_19_INDEX_6 = 6;
   public static final int[] ATTRS_20 = new int[]{16843065, 2130969015, 2130969042, 2130969246, 2130969401, 2130969403, 2130969582, 2130969585, 2130969587};
   public static final int[] ATTRS_21 = new int[]{2130968656, 2130968910, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130969018, 2130969303, 2130969305, 2130969306};
   public static final int[] ATTRS_22 = new int[]{2130969056};
   /**
    * Eighteen ids: two smaller ids first, then an ascending tail. Constants follow for positions 0
    * through 16.
    */
   public static final int[] ATTRS_23 = new int[]{16843039, 16843840, 2130968656, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968673, 2130968674, 2130968675, 2130969004, 2130969303, 2130969305, 2130969306, 2130969309, 2130969394, 2130969397};
   public static final int ATTRS_23_INDEX_0 = 0;
   public static final int ATTRS_23_INDEX_1 = 1;
   public static final int ATTRS_23_INDEX_2 = 2;
   public static final int ATTRS_23_INDEX_3 = 3;
   public static final int ATTRS_23_INDEX_4 = 4;
   public static final int ATTRS_23_INDEX_5 = 5;
   public static final int ATTRS_23_INDEX_6 = 6;
   public static final int ATTRS_23_INDEX_7 = 7;
   public static final int ATTRS_23_INDEX_8 = 8;
   public static final int ATTRS_23_INDEX_9 = 9;
   public static final int ATTRS_23_INDEX_10 = 10;
   public static final int ATTRS_23_INDEX_11 = 11;
   public static final int ATTRS_23_INDEX_12 = 12;
   public static final int ATTRS_23_INDEX_13 = 13;
   public static final int ATTRS_23_INDEX_14 = 14;
   public static final int ATTRS_23_INDEX_15 = 15;
   /**
    * The named range stops here. INDEX_16 selects 2130969394, while the last position, 17, which
    * holds 2130969397, has no constant of its own.
    */
   public static final int ATTRS_23_INDEX_16 = 16;
   public static final int[] ATTRS_24 = new int[]{2130968624};
   /**
    * Thirteen ids, of which only position 3 is named.
    */
   public static final int[] ATTRS_25 = new int[]{16843071, 16843072, 2130968715, 2130968716, 2130968717, 2130968719, 2130968720, 2130968721, 2130968818, 2130968819, 2130968821, 2130968822, 2130968824};
   /**
    * Position 3 holds 2130968716, the id after 16843071, 16843072 and 2130968715.
    */
   public static final int ATTRS_25_INDEX_3 = 3;
   /**
    * Forty-two ids in ascending order: seven small ones first, then thirty-five larger ones.
    * Constants cover positions 0 through 41 except 2 and 38, so 16842904 at position 2 and
    * 2130969397 at position 38 have no name.
    */
   public static final int[] ATTRS_26 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968731, 2130968732, 2130968735, 2130968736, 2130968738, 2130968739, 2130968740, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968753, 2130968754, 2130968755, 2130968757, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968925, 2130969016, 2130969028, 2130969033, 2130969373, 2130969394, 2130969397, 2130969405, 2130969533, 2130969537};
   public static final int ATTRS_26_INDEX_0 = 0;
   public static final int ATTRS_26_INDEX_1 = 1;
   public static final int ATTRS_26_INDEX_3 = 3;
   public static final int ATTRS_26_INDEX_4 = 4;
   public static final int ATTRS_26_INDEX_5 = 5;
   public static final int ATTRS_26_INDEX_6 = 6;
   public static final int ATTRS_26_INDEX_7 = 7;
   public static final int ATTRS_26_INDEX_8 = 8;
   public static final int ATTRS_26_INDEX_9 = 9;
   public static final int ATTRS_26_INDEX_10 = 10;
   public static final int ATTRS_26_INDEX_11 = 11;
   public static final int ATTRS_26_INDEX_12 = 12;
   public static final int ATTRS_26_INDEX_13 = 13;
   public static final int ATTRS_26_INDEX_14 = 14;
   public static final int ATTRS_26_INDEX_15 = 15;
   public static final int ATTRS_26_INDEX_16 = 16;
   public static final int ATTRS_26_INDEX_17 = 17;
   public static final int ATTRS_26_INDEX_18 = 18;
   public static final int ATTRS_26_INDEX_19 = 19;
   public static final int ATTRS_26_INDEX_20 = 20;
   public static final int ATTRS_26_INDEX_21 = 21;
   public static final int ATTRS_26_INDEX_22 = 22;
   public static final int ATTRS_26_INDEX_23 = 23;
   public static final int ATTRS_26_INDEX_24 = 24;
   public static final int ATTRS_26_INDEX_25 = 25;
   public static final int ATTRS_26_INDEX_26 = 26;
   public static final int ATTRS_26_INDEX_27 = 27;
   public static final int ATTRS_26_INDEX_28 = 28;
   public static final int ATTRS_26_INDEX_29 = 29;
   public static final int ATTRS_26_INDEX_30 = 30;
   public static final int ATTRS_26_INDEX_31 = 31;
   public static final int ATTRS_26_INDEX_32 = 32;
   public static final int ATTRS_26_INDEX_33 = 33;
   public static final int ATTRS_26_INDEX_34 = 34;
   public static final int ATTRS_26_INDEX_35 = 35;
   public static final int ATTRS_26_INDEX_36 = 36;
   public static final int ATTRS_26_INDEX_37 = 37;
   public static final int ATTRS_26_INDEX_39 = 39;
   public static final int ATTRS_26_INDEX_40 = 40;
   /**
    * INDEX_41 selects the final id, 2130969537. Since the array has exactly 42 entries, a constant
    * of 42 would be out of range.
    */
   public static final int ATTRS_26_INDEX_41 = 41;
   /**
    * Seven ids, all named by the constants below. Two of them, 2130969392 and 2130969414, sit here
    * at positions 4 and 6 but at positions 1 and 2 in ATTRS_69. So ATTRS_27_INDEX_4 and
    * ATTRS_69_INDEX_1 reach the same id through different numbers.
    */
   public static final int[] ATTRS_27 = new int[]{2130968730, 2130968749, 2130968750, 2130968751, 2130969392, 2130969412, 2130969414};
   public static final int ATTRS_27_INDEX_0 = 0;
   public static final int ATTRS_27_INDEX_1 = 1;
   public static final int ATTRS_27_INDEX_2 = 2;
   public static final int ATTRS_27_INDEX_3 = 3;
   public static final int ATTRS_27_INDEX_4 = 4;
   public static final int ATTRS_27_INDEX_5 = 5;
   public static final int ATTRS_27_INDEX_6 = 6;
   public static final int[] ATTRS_28 = new int[]{2130969043, 2130969045, 2130969046};
   public static final int[] ATTRS_29 = new int[]{2130968763, 2130968766};
   public static final int ATTRS_29_INDEX_0 = 0;
   public static final int ATTRS_29_INDEX_1 = 1;
   public static final int[] ATTRS_30 = new int[]{2130968764, 2130969227, 2130969393};
   public static final int ATTRS_30_INDEX_0 = 0;
   public static final int ATTRS_30_INDEX_1 = 1;
   public static final int ATTRS_30_INDEX_2 = 2;
   /**
    * Twenty ids in ascending order, none of them named by a constant.
    */
   public static final int[] ATTRS_31 = new int[]{2130968778, 2130968779, 2130968825, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968949, 2130968999, 2130969238, 2130969378, 2130969380, 2130969449, 2130969558, 2130969560, 2130969561, 2130969571};
   public static final int[] ATTRS_32 = new int[]{2130969098, 2130969099};
   public static final int[] ATTRS_33 = new int[]{16843173, 16843551, 16844359, 2130968625, 2130969081};
   public static final int[] ATTRS_34 = new int[]{16843015, 2130968699, 2130968706, 2130968707};
   /**
    * ATTRS_35 and ATTRS_38 agree on their first thirteen ids and then drift apart. ATTRS_38 adds
    * 16843189 and 16843190 after 16843072, and 2130968872 after 2130968808. It ends at 2130969593,
    * whereas this array goes on to 2130969632. Positions counted past the thirteenth entry
    * therefore do not line up between the two.
    */
   public static final int[] ATTRS_35 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968662, 2130968663, 2130968664, 2130968723, 2130968808, 2130968891, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969271, 2130969272, 2130969318, 2130969326, 2130969591, 2130969593, 2130969632};
   /**
    * Opens with the same 16842948 as ATTRS_35 but continues with 16842965, so its positions
    * diverge from that array as early as position 1.
    */
   public static final int[] ATTRS_36 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968662, 2130968663, 2130968664, 2130968723, 2130968805, 2130968808, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130969092, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969153};
   public static final int[] ATTRS_37 = new int[]{2130968810, 2130969331};
   public static final int[] ATTRS_38 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968662, 2130968663, 2130968664, 2130968723, 2130968808, 2130968872, 2130968891, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969271, 2130969272, 2130969318, 2130969326, 2130969591, 2130969593};
   public static final int[] ATTRS_39 = new int[]{2130969080, 2130969447};
   public static final int[] ATTRS_40 = new int[]{16842931, 2130969095, 2130969096, 2130969097, 2130969142, 2130969151, 2130969152};
   public static final int[] ATTRS_41 = new int[]{2130968639, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968856, 2130968857};
   public static final int[] ATTRS_42 = new int[]{2130968637, 2130968638, 2130968661, 2130968781, 2130968896, 2130969003, 2130969421, 2130969540};
   public static final int[] ATTRS_43 = new int[]{2130968777, 2130968910, 2130968947, 2130969016, 2130969405, 2130969410};
   /**
    * Two ids, both named. ATTRS_46 holds only the first of them, 2130968665, so ATTRS_44_INDEX_0
    * and ATTRS_46_INDEX_0 are both 0 and pick the same id, while position 1 exists only here.
    */
   public static final int[] ATTRS_44 = new int[]{2130968665, 2130968666};
   public static final int ATTRS_44_INDEX_0 = 0;
   public static final int ATTRS_44_INDEX_1 = 1;
   public static final int[] ATTRS_45 = new int[]{16842766, 2130968656, 2130968657, 2130968676, 2130968910, 2130968925, 2130968955, 2130968956, 2130969016, 2130969026, 2130969237, 2130969355, 2130969373, 2130969394, 2130969397, 2130969405, 2130969625};
   public static final int[] ATTRS_46 = new int[]{2130968665};
   public static final int ATTRS_46_INDEX_0 = 0;
   public static final int[] ATTRS_47 = new int[]{2130969070, 2130969160};
   public static final int ATTRS_47_INDEX_0 = 0;
   public static final int ATTRS_47_INDEX_1 = 1;
   public static final int[] ATTRS_48 = new int[]{2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995};
   public static final int[] ATTRS_49 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968986, 2130968996, 2130968997, 2130968998, 2130969598};
   public static final int[] ATTRS_50 = new int[]{16843017, 16843264, 2130969000};
   public static final int ATTRS_50_INDEX_0 = 0;
   public static final int ATTRS_50_INDEX_1 = 1;
   public static final int ATTRS_50_INDEX_2 = 2;
   public static final int[] ATTRS_51 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static final int[] ATTRS_52 = new int[]{16843173, 16844052};
   public static final int[] ATTRS_53 = new int[]{2130968627, 2130968693, 2130968826, 2130968846, 2130969301, 2130969374, 2130969375, 2130969376, 2130969634};
   public static final int[] ATTRS_54 = new int[]{2130969303, 2130969305, 2130969306, 2130969309};
   public static final int[] ATTRS_55 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968848, 2130969002, 2130969271, 2130969273, 2130969591, 2130969593};
   /**
    * ATTRS_56 and ATTRS_58 agree on their first sixteen ids and differ in the last four. This one
    * ends with 2130969636 to 2130969639, and ATTRS_58 ends with 2130969635 to 2130969638. So
    * position 16 holds 2130969636 here but 2130969635 there.
    */
   public static final int[] ATTRS_56 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968848, 2130969002, 2130969271, 2130969273, 2130969591, 2130969593, 2130969636, 2130969637, 2130969638, 2130969639};
   public static final int[] ATTRS_57 = new int[]{2130968848, 2130968891, 2130969002, 2130969078, 2130969273, 2130969318, 2130969320, 2130969321, 2130969322, 2130969323, 2130969415, 2130969591};
   public static final int[] ATTRS_58 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968848, 2130969002, 2130969271, 2130969273, 2130969591, 2130969593, 2130969635, 2130969636, 2130969637, 2130969638};
   public static final int[] ATTRS_59 = new int[]{2130969002, 2130969273, 2130969274, 2130969275, 2130969292, 2130969294, 2130969295, 2130969595, 2130969596, 2130969597};
   public static final int[] ATTRS_60 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968662, 2130968663, 2130968664, 2130968723, 2130968808, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969236, 2130969240, 2130969245, 2130969249};
   public static final int[] ATTRS_61 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968884, 2130968886, 2130969241, 2130969404};
   public static final int[] ATTRS_62 = new int[]{16842931, 16842996, 16842997, 16843137};
   public static final int[] ATTRS_63 = new int[]{2130969040, 2130969044};
   public static final int[] ATTRS_64 = new int[]{16843436, 16843437};
   public static final int[] ATTRS_65 = new int[]{2130968649, 2130968650, 2130968651, 2130968652};
   public static final int[] ATTRS_66 = new int[]{2130969204, 2130969205, 2130969206, 2130969207, 2130969208};
   /**
    * One id, 16843296, named at position 0. The same id sits at position 2 of ATTRS_103, which has
    * no constants.
    */
   public static final int[] ATTRS_67 = new int[]{16843296};
   public static final int ATTRS_67_INDEX_0 = 0;
   /**
    * Twenty-one ids. Constants name positions 0 through 16 and then 19 and 20, so 2130969373 at
    * position 17 and 2130969394 at position 18 have none.
    */
   public static final int[] ATTRS_68 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968656, 2130968657, 2130968834, 2130968910, 2130969027, 2130969029, 2130969030, 2130969031, 2130969034, 2130969035, 2130969373, 2130969394, 2130969397, 2130969451, 2130969452};
   public static final int ATTRS_68_INDEX_0 = 0;
   public static final int ATTRS_68_INDEX_1 = 1;
   public static final int ATTRS_68_INDEX_2 = 2;
   public static final int ATTRS_68_INDEX_3 = 3;
   public static final int ATTRS_68_INDEX_4 = 4;
   public static final int ATTRS_68_INDEX_5 = 5;
   public static final int ATTRS_68_INDEX_6 = 6;
   public static final int ATTRS_68_INDEX_7 = 7;
   public static final int ATTRS_68_INDEX_8 = 8;
   public static final int ATTRS_68_INDEX_9 = 9;
   public static final int ATTRS_68_INDEX_10 = 10;
   public static final int ATTRS_68_INDEX_11 = 11;
   public static final int ATTRS_68_INDEX_12 = 12;
   public static final int ATTRS_68_INDEX_13 = 13;
   public static final int ATTRS_68_INDEX_14 = 14;
   public static final int ATTRS_68_INDEX_15 = 15;
   public static final int ATTRS_68_INDEX_16 = 16;
   public static final int ATTRS_68_INDEX_19 = 19;
   /**
    * INDEX_20 is the last valid position and selects 2130969452.
    */
   public static final int ATTRS_68_INDEX_20 = 20;
   public static final int[] ATTRS_69 = new int[]{2130968729, 2130969392, 2130969414};
   public static final int ATTRS_69_INDEX_0 = 0;
   public static final int ATTRS_69_INDEX_1 = 1;
   public static final int ATTRS_69_INDEX_2 = 2;
   /**
    * Ten ids. The constants skip positions 0 and 5, so 16843277 at the start and 2130969288 in the
    * middle have no name, while INDEX_9 selects the last id, 2130969653.
    */
   public static final int[] ATTRS_70 = new int[]{16843277, 2130968860, 2130968861, 2130968862, 2130968863, 2130969288, 2130969363, 2130969651, 2130969652, 2130969653};
   public static final int ATTRS_70_INDEX_1 = 1;
   public static final int ATTRS_70_INDEX_2 = 2;
   public static final int ATTRS_70_INDEX_3 = 3;
   public static final int ATTRS_70_INDEX_4 = 4;
   public static final int ATTRS_70_INDEX_6 = 6;
   public static final int ATTRS_70_INDEX_7 = 7;
   public static final int ATTRS_70_INDEX_8 = 8;
   public static final int ATTRS_70_INDEX_9 = 9;
   /**
    * Ten ids, all named from 0 to 9. The first four, 16843191 to 16843194, also fill positions 1
    * to 4 of ATTRS_68, so each of them carries a different index in the two arrays.
    */
   public static final int[] ATTRS_71 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969054, 2130969063, 2130969064, 2130969071, 2130969072, 2130969076};
   public static final int ATTRS_71_INDEX_0 = 0;
   public static final int ATTRS_71_INDEX_1 = 1;
   public static final int ATTRS_71_INDEX_2 = 2;
   public static final int ATTRS_71_INDEX_3 = 3;
   public static final int ATTRS_71_INDEX_4 = 4;
   public static final int ATTRS_71_INDEX_5 = 5;
   public static final int ATTRS_71_INDEX_6 = 6;
   public static final int ATTRS_71_INDEX_7 = 7;
   public static final int ATTRS_71_INDEX_8 = 8;
   public static final int ATTRS_71_INDEX_9 = 9;
   /**
    * Twelve ids. Constants name positions 0 to 6 and 10 to 11, leaving 2130969394, 2130969397 and
    * 2130969444 at positions 7, 8 and 9 unnamed.
    */
   public static final int[] ATTRS_72 = new int[]{16843237, 2130968718, 2130968731, 2130968733, 2130968734, 2130968735, 2130969373, 2130969394, 2130969397, 2130969444, 2130969451, 2130969452};
   public static final int ATTRS_72_INDEX_0 = 0;
   public static final int ATTRS_72_INDEX_1 = 1;
   public static final int ATTRS_72_INDEX_2 = 2;
   public static final int ATTRS_72_INDEX_3 = 3;
   public static final int ATTRS_72_INDEX_4 = 4;
   public static final int ATTRS_72_INDEX_5 = 5;
   public static final int ATTRS_72_INDEX_6 = 6;
   public static final int ATTRS_72_INDEX_10 = 10;
   public static final int ATTRS_72_INDEX_11 = 11;
   /**
    * ATTRS_73 and ATTRS_74 have the same two ids and matching constants, but each new int[]
    * expression makes its own object. A write to an element of one is not seen through the other,
    * and == between them is false.
    */
   public static final int[] ATTRS_73 = new int[]{2130968706, 2130969626};
   public static final int ATTRS_73_INDEX_0 = 0;
   public static final int ATTRS_73_INDEX_1 = 1;
   public static final int[] ATTRS_74 = new int[]{2130968706, 2130969626};
   public static final int ATTRS_74_INDEX_0 = 0;
   public static final int ATTRS_74_INDEX_1 = 1;
   /**
    * Just the pair 2130969394 and 2130969397. This pair also appears side by side, in this order,
    * inside ATTRS_23, ATTRS_26, ATTRS_68, ATTRS_72, ATTRS_105 and ATTRS_120, each time at
    * different positions.
    */
   public static final int[] ATTRS_75 = new int[]{2130969394, 2130969397};
   public static final int ATTRS_75_INDEX_0 = 0;
   public static final int ATTRS_75_INDEX_1 = 1;
   /**
    * ATTRS_76 and ATTRS_77 differ only at position 0, with 16843958 here and 16842804 there.
    * Positions 1 and 2 hold 16844159 and 2130969159 in both, so their INDEX_1 and INDEX_2
    * constants pick equal ids.
    */
   public static final int[] ATTRS_76 = new int[]{16843958, 16844159, 2130969159};
   public static final int ATTRS_76_INDEX_0 = 0;
   public static final int ATTRS_76_INDEX_1 = 1;
   public static final int ATTRS_76_INDEX_2 = 2;
   public static final int[] ATTRS_77 = new int[]{16842804, 16844159, 2130969159};
   public static final int ATTRS_77_INDEX_0 = 0;
   public static final int ATTRS_77_INDEX_1 = 1;
   public static final int ATTRS_77_INDEX_2 = 2;
   public static final int[] ATTRS_78 = new int[]{2130968765, 2130969079};
   public static final int[] ATTRS_79 = new int[]{2130969281, 2130969456, 2130969559};
   public static final int ATTRS_79_INDEX_0 = 0;
   public static final int ATTRS_79_INDEX_1 = 1;
   public static final int ATTRS_79_INDEX_2 = 2;
   public static final int[] ATTRS_80 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
   public static final int[] ATTRS_81 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968610, 2130968612, 2130968626, 2130968811, 2130969034, 2130969035, 2130969291, 2130969402, 2130969577};
   public static final int[] ATTRS_82 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969354, 2130969453};
   public static final int[] ATTRS_83 = new int[]{2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255};
   public static final int[] ATTRS_84 = new int[]{2130968630, 2130968891, 2130969270, 2130969272, 2130969318, 2130969591};
   public static final int[] ATTRS_85 = new int[]{2130969293, 2130969296};
   public static final int[] ATTRS_86 = new int[]{2130968634, 2130968847, 2130969092, 2130969256, 2130969271, 2130969406};
   public static final int[] ATTRS_87 = new int[]{2130968864, 2130969093};
   public static final int[] ATTRS_88 = new int[]{2130969505, 2130969506, 2130969507};
   public static final int[] ATTRS_89 = new int[]{2130968656, 2130968910, 2130969053, 2130969058, 2130969059, 2130969062, 2130969074, 2130969075, 2130969076, 2130969084, 2130969242};
   public static final int[] ATTRS_90 = new int[]{2130969009, 2130969243};
   public static final int[] ATTRS_91 = new int[]{16842964, 16842973, 16843039, 2130968910, 2130969009, 2130969053, 2130969055, 2130969057, 2130969058, 2130969059, 2130969060, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969073, 2130969076, 2130969242, 2130969394, 2130969397};
   public static final int[] ATTRS_92 = new int[]{2130968762, 2130969503};
   public static final int[] ATTRS_93 = new int[]{2130968888, 2130968889, 2130968890, 2130969158, 2130969232, 2130969239, 2130969276, 2130969286, 2130969297, 2130969578, 2130969579, 2130969580};
   public static final int[] ATTRS_94 = new int[]{16843126, 16843465, 2130969300};
   public static final int[] ATTRS_95 = new int[]{2130969441};
   public static final int[] ATTRS_96 = new int[]{16842972, 16843551, 2130969131, 2130969271, 2130969632};
   /**
    * The single id 2130969227 is also position 1 of ATTRS_30, so ATTRS_97_INDEX_0 and
    * ATTRS_30_INDEX_1 name the same id with different numbers.
    */
   public static final int[] ATTRS_97 = new int[]{2130969227};
   public static final int ATTRS_97_INDEX_0 = 0;
   public static final int[] ATTRS_98 = new int[]{2130969247, 2130969629};
   public static final int[] ATTRS_99 = new int[]{2130969302, 2130969308};
   public static final int[] ATTRS_100 = new int[]{16842948, 16842987, 16842993, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130969094, 2130969372, 2130969420, 2130969433};
   public static final int[] ATTRS_101 = new int[]{2130969049};
   public static final int[] ATTRS_102 = new int[]{2130968672};
   public static final int ATTRS_102_INDEX_0 = 0;
   public static final int[] ATTRS_103 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968767, 2130968804, 2130968866, 2130969005, 2130969036, 2130969091, 2130969359, 2130969360, 2130969381, 2130969382, 2130969454, 2130969463, 2130969633};
   /**
    * Ten ascending ids, each one named. 2130968834 is missing from the run between 2130968833 and
    * 2130968835, so a position cannot be worked out by subtracting the first id: 2130968835 minus
    * 2130968829 is 6, but that id sits at position 5.
    */
   public static final int[] ATTRS_104 = new int[]{2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968835, 2130968836, 2130968837, 2130968838, 2130968839};
   public static final int ATTRS_104_INDEX_0 = 0;
   public static final int ATTRS_104_INDEX_1 = 1;
   public static final int ATTRS_104_INDEX_2 = 2;
   public static final int ATTRS_104_INDEX_3 = 3;
   public static final int ATTRS_104_INDEX_4 = 4;
   public static final int ATTRS_104_INDEX_5 = 5;
   public static final int ATTRS_104_INDEX_6 = 6;
   public static final int ATTRS_104_INDEX_7 = 7;
   public static final int ATTRS_104_INDEX_8 = 8;
   public static final int ATTRS_104_INDEX_9 = 9;
   /**
    * Eleven ids. Constants name positions 0 to 6 and 9 to 10, so positions 7 and 8, holding
    * 2130969394 and 2130969397, have none. INDEX_10 picks the last id, 2130969452.
    */
   public static final int[] ATTRS_105 = new int[]{2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130969394, 2130969397, 2130969451, 2130969452};
   public static final int ATTRS_105_INDEX_0 = 0;
   public static final int ATTRS_105_INDEX_1 = 1;
   public static final int ATTRS_105_INDEX_2 = 2;
   public static final int ATTRS_105_INDEX_3 = 3;
   public static final int ATTRS_105_INDEX_4 = 4;
   public static final int ATTRS_105_INDEX_5 = 5;
   public static final int ATTRS_105_INDEX_6 = 6;
   public static final int ATTRS_105_INDEX_9 = 9;
   public static final int ATTRS_105_INDEX_10 = 10;
   public static final int[] ATTRS_106 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969007, 2130969008, 2130969082, 2130969083, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969549, 2130969550, 2130969551, 2130969555, 2130969582, 2130969583, 2130969584, 2130969586};
   public static final int[] ATTRS_107 = new int[]{2130969417, 2130969418, 2130969419};
   /**
    * Eight ids, with one constant for each position from 0 through 7. The first id, 16843039, is
    * smaller than all the rest.
    */
   public static final int[] ATTRS_108 = new int[]{16843039, 2130968611, 2130968632, 2130968653, 2130968656, 2130968657, 2130968910, 2130969233};
   public static final int ATTRS_108_INDEX_0 = 0;
   public static final int ATTRS_108_INDEX_1 = 1;
   public static final int ATTRS_108_INDEX_2 = 2;
   public static final int ATTRS_108_INDEX_3 = 3;
   public static final int ATTRS_108_INDEX_4 = 4;
   public static final int ATTRS_108_INDEX_5 = 5;
   public static final int ATTRS_108_INDEX_6 = 6;
   public static final int ATTRS_108_INDEX_7 = 7;
   public static final int[] ATTRS_109 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969338};
   public static final int[] ATTRS_110 = new int[]{16842960, 2130968809};
   public static final int[] ATTRS_111 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   /**
    * The single id 16843161 also sits at position 1 of ATTRS_9 and at position 0 of ATTRS_10.
    */
   public static final int[] ATTRS_112 = new int[]{16843161};
   public static final int[] ATTRS_113 = new int[]{2130968867};
   public static final int[] ATTRS_114 = new int[]{16843044, 16843045, 16843074, 2130969408, 2130969431, 2130969467, 2130969468, 2130969472, 2130969546, 2130969547, 2130969548, 2130969581, 2130969588, 2130969589};
   public static final int[] ATTRS_115 = new int[]{2130969626};
   public static final int[] ATTRS_116 = new int[]{16842754, 16842994, 16843087};
   /**
    * Twenty-six ascending ids with no constants. The values rise by one each step, except for the
    * jump from 2130969497 to 2130969499.
    */
   public static final int[] ATTRS_117 = new int[]{2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969499, 2130969500, 2130969501};
   /**
    * Sixteen ids. Constants name positions 0 through 10, then 12 and 14, so 16844165 at position
    * 11, 2130968997 at 13 and 2130969536 at 15 have none.
    */
   public static final int[] ATTRS_118 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968987, 2130968997, 2130969508, 2130969536};
   public static final int ATTRS_118_INDEX_0 = 0;
   public static final int ATTRS_118_INDEX_1 = 1;
   public static final int ATTRS_118_INDEX_2 = 2;
   public static final int ATTRS_118_INDEX_3 = 3;
   public static final int ATTRS_118_INDEX_4 = 4;
   public static final int ATTRS_118_INDEX_5 = 5;
   public static final int ATTRS_118_INDEX_6 = 6;
   public static final int ATTRS_118_INDEX_7 = 7;
   public static final int ATTRS_118_INDEX_8 = 8;
   public static final int ATTRS_118_INDEX_9 = 9;
   public static final int ATTRS_118_INDEX_10 = 10;
   public static final int ATTRS_118_INDEX_12 = 12;
   public static final int ATTRS_118_INDEX_14 = 14;
   public static final int[] ATTRS_119 = new int[]{2130969534};
   public static final int ATTRS_119_INDEX_0 = 0;
   /**
    * Sixty-five ids, with the largest set of index constants in the class. Every position from 0
    * to 64 is named except 55 and 56, which hold the pair 2130969394 and 2130969397.
    */
   public static final int[] ATTRS_120 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968939, 2130969011, 2130969012, 2130969013, 2130969014, 2130969019, 2130969020, 2130969021, 2130969022, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969328, 2130969329, 2130969330, 2130969351, 2130969352, 2130969353, 2130969394, 2130969397, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969460, 2130969461, 2130969462};
   public static final int ATTRS_120_INDEX_0 = 0;
   public static final int ATTRS_120_INDEX_1 = 1;
   public static final int ATTRS_120_INDEX_2 = 2;
   public static final int ATTRS_120_INDEX_3 = 3;
   public static final int ATTRS_120_INDEX_4 = 4;
   public static final int ATTRS_120_INDEX_5 = 5;
   public static final int ATTRS_120_INDEX_6 = 6;
   public static final int ATTRS_120_INDEX_7 = 7;
   public static final int ATTRS_120_INDEX_8 = 8;
   public static final int ATTRS_120_INDEX_9 = 9;
   public static final int ATTRS_120_INDEX_10 = 10;
   public static final int ATTRS_120_INDEX_11 = 11;
   public static final int ATTRS_120_INDEX_12 = 12;
   public static final int ATTRS_120_INDEX_13 = 13;
   public static final int ATTRS_120_INDEX_14 = 14;
   public static final int ATTRS_120_INDEX_15 = 15;
   public static final int ATTRS_120_INDEX_16 = 16;
   public static final int ATTRS_120_INDEX_17 = 17;
   public static final int ATTRS_120_INDEX_18 = 18;
   public static final int ATTRS_120_INDEX_19 = 19;
   public static final int ATTRS_120_INDEX_20 = 20;
   public static final int ATTRS_120_INDEX_21 = 21;
   public static final int ATTRS_120_INDEX_22 = 22;
   public static final int ATTRS_120_INDEX_23 = 23;
   public static final int ATTRS_120_INDEX_24 = 24;
   public static final int ATTRS_120_INDEX_25 = 25;
   public static final int ATTRS_120_INDEX_26 = 26;
   public static final int ATTRS_120_INDEX_27 = 27;
   public static final int ATTRS_120_INDEX_28 = 28;
   public static final int ATTRS_120_INDEX_29 = 29;
   public static final int ATTRS_120_INDEX_30 = 30;
   public static final int ATTRS_120_INDEX_31 = 31;
   public static final int ATTRS_120_INDEX_32 = 32;
   public static final int ATTRS_120_INDEX_33 = 33;
   public static final int ATTRS_120_INDEX_34 = 34;
   public static final int ATTRS_120_INDEX_35 = 35;
   public static final int ATTRS_120_INDEX_36 = 36;
   public static final int ATTRS_120_INDEX_37 = 37;
   public static final int ATTRS_120_INDEX_38 = 38;
   public static final int ATTRS_120_INDEX_39 = 39;
   public static final int ATTRS_120_INDEX_40 = 40;
   public static final int ATTRS_120_INDEX_41 = 41;
   public static final int ATTRS_120_INDEX_42 = 42;
   public static final int ATTRS_120_INDEX_43 = 43;
   public static final int ATTRS_120_INDEX_44 = 44;
   public static final int ATTRS_120_INDEX_45 = 45;
   public static final int ATTRS_120_INDEX_46 = 46;
   public static final int ATTRS_120_INDEX_47 = 47;
   public static final int ATTRS_120_INDEX_48 = 48;
   public static final int ATTRS_120_INDEX_49 = 49;
   public static final int ATTRS_120_INDEX_50 = 50;
   public static final int ATTRS_120_INDEX_51 = 51;
   public static final int ATTRS_120_INDEX_52 = 52;
   public static final int ATTRS_120_INDEX_53 = 53;
   public static final int ATTRS_120_INDEX_54 = 54;
   /**
    * Numbering resumes at 57 after the two unnamed positions. INDEX_64 selects the last id,
    * 2130969462.
    */
   public static final int ATTRS_120_INDEX_57 = 57;
   public static final int ATTRS_120_INDEX_58 = 58;
   public static final int ATTRS_120_INDEX_59 = 59;
   public static final int ATTRS_120_INDEX_60 = 60;
   public static final int ATTRS_120_INDEX_61 = 61;
   public static final int ATTRS_120_INDEX_62 = 62;
   public static final int ATTRS_120_INDEX_63 = 63;
   public static final int ATTRS_120_INDEX_64 = 64;
   /**
    * Three ids, all named. Position 0 holds 16842804, which also opens ATTRS_16, ATTRS_17,
    * ATTRS_26, ATTRS_77 and ATTRS_123.
    */
   public static final int[] ATTRS_121 = new int[]{16842804, 2130968923, 2130968924};
   public static final int ATTRS_121_INDEX_0 = 0;
   public static final int ATTRS_121_INDEX_1 = 1;
   public static final int ATTRS_121_INDEX_2 = 2;
   public static final int[] ATTRS_122 = new int[]{16842927, 16843072, 2130968700, 2130968775, 2130968776, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130969178, 2130969179, 2130969234, 2130969242, 2130969279, 2130969280, 2130969338, 2130969455, 2130969457, 2130969458, 2130969558, 2130969562, 2130969563, 2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969569};
   public static final int[] ATTRS_123 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968656};
   public static final int[] ATTRS_124 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
   public static final int[] ATTRS_125 = new int[]{16842960, 2130968646, 2130968806, 2130968807, 2130968905, 2130969093, 2130969268, 2130969318, 2130969434, 2130969590, 2130969592};
   public static final int[] ATTRS_126 = new int[]{2130968809, 2130969368, 2130969369, 2130969370, 2130969371};
   public static final int[] ATTRS_127 = new int[]{16842752, 16842970, 2130969304, 2130969307, 2130969538};
   public static final int[] ATTRS_128 = new int[]{16842964, 2130968656, 2130968657};
   public static final int[] ATTRS_129 = new int[]{16842948};
   /**
    * The last array, three ascending ids with no constants. Like every array field here, it is
    * created during class initialization, before any of its elements can be read.
    */
   public static final int[] ATTRS_130 = new int[]{16842960, 16842994, 16842995};
}
