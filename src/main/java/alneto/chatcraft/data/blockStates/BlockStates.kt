/*
 * Gives every block kind a fixed Int id as a top-level const val, starting with AIR at 0 and
 * rising by exactly one per name up to BLACK_CONCRETE_SLAB at 1358. It also defines one shared
 * Block value, BLOCK_AIR. Nothing here maps an id back to a name or groups ids into families, so a
 * number's meaning exists only in this list. Related kinds sit together in runs. Some runs share
 * one internal order: every sixteen-colour set does. Others shuffle theirs: the wood, copper and
 * stone sets do. An offset between two runs therefore holds only where the order has been checked.
 */
package alneto.chatcraft.data.blockStates

import alneto.chatcraft.client.data.Block

/**
 * Zero is the lowest id in the table. From here the values climb by one per name with no gap or
 * repeat up to 1358, so a table indexed by id needs 1359 slots. Because these are const val, each
 * use site takes the literal number at build time. Renumbering an entry means rebuilding every
 * module that reads it.
 */
const val AIR = 0

/**
 * Unlike the ids, this is an ordinary top-level val. It is created once, when the file's property
 * holder is first touched, and every reader then shares that one object. Reading any const id
 * never triggers this creation. It is built from three zero arguments; what each argument means is
 * set by Block, not by this file.
 */
val BLOCK_AIR: Block = Block(0, 0, 0)

/**
 * STONE at 1 is one of several stone-like ids. GRANITE through POLISHED_ANDESITE sit apart at
 * 372–377 and SMOOTH_STONE is at 609, so a check against 1 alone matches none of them.
 */
const val STONE = 1

/**
 * GRASS (2), TALL_GRASS (32), GRASS_BLOCK (378) and SHORT_GRASS (1074) are four unrelated numbers.
 * Nothing in this file maps one to another, so code that treats them as the same kind must list
 * each id.
 */
const val GRASS = 2

const val DIRT = 3

const val COBBLESTONE = 4

/**
 * WOOD_PLANKS (5), PLANKS (189) and OAK_PLANKS (381) are separate ids, as are SAPLING (6) and
 * OAK_SAPLING (387). A test for one value never matches the others.
 */
const val WOOD_PLANKS = 5

const val SAPLING = 6

const val BEDROCK = 7

/**
 * Each liquid's flowing and still forms take adjacent ids, flowing first: 8 and 9 for water, 10
 * and 11 for lava. A range test of 8..11 covers all four only while nothing is inserted between
 * them.
 */
const val FLOWING_WATER = 8

const val WATER = 9

const val FLOWING_LAVA = 10

const val LAVA = 11

const val SAND = 12

const val RED_SAND = 13

const val GRAVEL = 14

const val GOLD_ORE = 15

const val IRON_ORE = 16

const val COAL_ORE = 17

/**
 * LOG and LEAVES are consecutive at 18 and 19. LOG2 (176) and LEAVES2 (175) come in the opposite
 * order further on, so adding one to a log id gives its leaves only for the first pair.
 */
const val LOG = 18

const val LEAVES = 19

const val SPONGE = 20

const val STAINED_GLASS = 21

const val LAPIS_ORE = 22

const val LAPIS_BLOCK = 23

const val DISPENSER = 24

const val SANDSTONE = 25

const val NOTE_BLOCK = 26

const val BED = 27

const val GOLDEN_RAIL = 28

const val DETECTOR_RAIL = 29

const val STICKY_PISTON = 30

const val WEB = 31

const val TALL_GRASS = 32

const val DEAD_BUSH = 33

const val PISTON = 34

const val PISTON_HEAD = 35

/**
 * Starts the sixteen-colour order used by every colour run in this list: white, orange, magenta,
 * light blue, yellow, lime, pink, gray, light gray, cyan, purple, blue, brown, green, red, black.
 * Within any such run, id minus the run's first id is the colour index. RED_WOOL is 36 + 14 = 50,
 * and the same index 14 gives RED_CARPET as 199 + 14 = 213.
 */
const val WHITE_WOOL = 36

const val ORANGE_WOOL = 37

const val MAGENTA_WOOL = 38

const val LIGHT_BLUE_WOOL = 39

const val YELLOW_WOOL = 40

const val LIME_WOOL = 41

const val PINK_WOOL = 42

const val GRAY_WOOL = 43

const val LIGHT_GRAY_WOOL = 44

const val CYAN_WOOL = 45

const val PURPLE_WOOL = 46

const val BLUE_WOOL = 47

const val BROWN_WOOL = 48

const val GREEN_WOOL = 49

const val RED_WOOL = 50

const val BLACK_WOOL = 51

/**
 * PISTON_HEAD (35), PISTON_EXTENSION (52) and MOVING_PISTON (448) are three distinct ids with
 * different neighbours. None of them is derived from PISTON (34) or STICKY_PISTON (30).
 */
const val PISTON_EXTENSION = 52

/**
 * YELLOW_FLOWER and RED_FLOWER are 53 and 54. The colour-prefixed *_RED_FLOWER names at 190–194
 * and the single-flower names DANDELION (449) to OXEYE_DAISY (458) are all separate ids, so a
 * check that should cover all of them has to name each one.
 */
const val YELLOW_FLOWER = 53

const val RED_FLOWER = 54

const val BROWN_MUSHROOM = 55

const val RED_MUSHROOM = 56

const val GOLD_BLOCK = 57

const val IRON_BLOCK = 58

/**
 * Each double slab here comes directly before its single slab: 59/60 for stone, 139/140 for the
 * wooden pair, 221/222 for the *2 pair and 292/293 for purpur. The later slab names in this list
 * have no double-slab partner.
 */
const val DOUBLE_STONE_SLAB = 59

const val STONE_SLAB = 60

const val BRICK_BLOCK = 61

const val TNT = 62

const val BOOKSHELF = 63

const val MOSSY_COBBLESTONE = 64

const val OBSIDIAN = 65

/**
 * TORCH (66), WALL_TORCH (460), the redstone torches (91, 92, 195, 196, 471),
 * SOUL_TORCH/SOUL_WALL_TORCH (755/756) and COPPER_TORCH/COPPER_WALL_TORCH (1189/1190) are all
 * separate ids spread across the table.
 */
const val TORCH = 66

const val FIRE = 67

/**
 * MOB_SPAWNER (68) and SPAWNER (461) are two ids. So are WEB (31) and COBWEB (444), FENCE (100)
 * and OAK_FENCE (474), MELON_BLOCK (117) and MELON (495), SLIME (179) and SLIME_BLOCK (547), MAGMA
 * (302) and MAGMA_BLOCK (614), and CHAIN (757) and IRON_CHAIN (1199). The table keeps both numbers
 * of each pair and never links them.
 */
const val MOB_SPAWNER = 68

const val OAK_STAIRS = 69

const val CHEST = 70

const val REDSTONE_WIRE = 71

const val DIAMOND_ORE = 72

const val DIAMOND_BLOCK = 73

const val CRAFTING_TABLE = 74

const val WHEAT = 75

const val FARMLAND = 76

/**
 * Off and on states of one block usually take adjacent ids with the off state first: furnace
 * 77/78, redstone ore 89/90, redstone torch 91/92, repeater 108/109, lamp 137/138 and comparator
 * 163/164. REPEATER (478) and COMPARATOR (543) are later single ids that stand beside these pairs.
 */
const val FURNACE = 77

const val LIT_FURNACE = 78

/**
 * STANDING_SIGN (79) and WALL_SIGN (84) are five apart, and SIGN is a separate id at 462. Per-wood
 * signs come much later, in runs starting at 670, 799, 978, 1011 and 1052.
 */
const val STANDING_SIGN = 79

const val WOODEN_DOOR = 80

const val LADDER = 81

const val RAIL = 82

const val STONE_STAIRS = 83

const val WALL_SIGN = 84

const val LEVER = 85

const val STONE_PRESSURE_PLATE = 86

const val IRON_DOOR = 87

const val WOODEN_PRESSURE_PLATE = 88

const val REDSTONE_ORE = 89

const val LIT_REDSTONE_ORE = 90

const val UNLIT_REDSTONE_TORCH = 91

const val REDSTONE_TORCH = 92

const val STONE_BUTTON = 93

/**
 * SNOW (94), SNOW_BLOCK (472) and POWDER_SNOW (891) are separate ids. So are ICE (95), PACKED_ICE
 * (187), FROSTED_ICE (300) and BLUE_ICE (657), so a range test cannot cover either family.
 */
const val SNOW = 94

const val ICE = 95

const val CACTUS = 96

const val CLAY = 97

const val REEDS = 98

const val JUKEBOX = 99

const val FENCE = 100

const val PUMPKIN = 101

const val NETHERRACK = 102

const val SOUL_SAND = 103

const val GLOWSTONE = 104

const val PORTAL = 105

const val LIT_PUMPKIN = 106

const val CAKE = 107

const val UNPOWERED_REPEATER = 108

const val POWERED_REPEATER = 109

const val OAK_TRAPDOOR = 110

const val MONSTER_EGG = 111

const val STONEBRICK = 112

const val BROWN_MUSHROOM_BLOCK = 113

const val RED_MUSHROOM_BLOCK = 114

const val IRON_BARS = 115

const val GLASS_PANE = 116

const val MELON_BLOCK = 117

/**
 * The stems keep a pumpkin-then-melon order in both places. The attached pair sits exactly 378
 * higher: 118 + 378 = 496 and 119 + 378 = 497.
 */
const val PUMPKIN_STEM = 118

const val MELON_STEM = 119

const val VINE = 120

const val FENCE_GATE = 121

const val BRICK_STAIRS = 122

const val STONE_BRICK_STAIRS = 123

const val MYCELIUM = 124

const val WATERLILY = 125

const val NETHER_BRICK = 126

const val NETHER_BRICK_FENCE = 127

const val NETHER_BRICK_STAIRS = 128

const val NETHER_WART = 129

const val ENCHANTING_TABLE = 130

const val BREWING_STAND = 131

const val CAULDRON = 132

const val END_PORTAL = 133

const val END_PORTAL_FRAME = 134

const val END_STONE = 135

const val DRAGON_EGG = 136

const val REDSTONE_LAMP = 137

const val LIT_REDSTONE_LAMP = 138

const val DOUBLE_WOODEN_SLAB = 139

const val WOODEN_SLAB = 140

const val COCOA = 141

const val SANDSTONE_STAIRS = 142

const val EMERALD_ORE = 143

const val ENDER_CHEST = 144

const val TRIPWIRE_HOOK = 145

const val TRIPWIRE = 146

const val EMERALD_BLOCK = 147

const val SPRUCE_STAIRS = 148

const val BIRCH_STAIRS = 149

const val JUNGLE_STAIRS = 150

const val COMMAND_BLOCK = 151

const val BEACON = 152

const val COBBLESTONE_WALL = 153

const val FLOWER_POT = 154

const val CARROTS = 155

const val POTATOES = 156

const val WOODEN_BUTTON = 157

const val SKULL = 158

const val ANVIL = 159

const val TRAPPED_CHEST = 160

const val LIGHT_WEIGHTED_PRESSURE_PLATE = 161

const val HEAVY_WEIGHTED_PRESSURE_PLATE = 162

const val UNPOWERED_COMPARATOR = 163

const val POWERED_COMPARATOR = 164

const val DAYLIGHT_DETECTOR = 165

const val REDSTONE_BLOCK = 166

const val QUARTZ_ORE = 167

const val HOPPER = 168

const val QUARTZ_BLOCK = 169

const val QUARTZ_STAIRS = 170

const val ACTIVATOR_RAIL = 171

const val DROPPER = 172

const val TERRACOTTA = 173

const val STAINED_GLASS_PANE = 174

const val LEAVES2 = 175

const val LOG2 = 176

const val ACACIA_STAIRS = 177

const val DARK_OAK_STAIRS = 178

const val SLIME = 179

const val BARRIER = 180

const val IRON_TRAPDOOR = 181

const val PRISMARINE = 182

const val SEA_LANTERN = 183

const val HAY_BLOCK = 184

const val CARPET = 185

const val COAL_BLOCK = 186

const val PACKED_ICE = 187

const val LARGE_FLOWERS = 188

const val PLANKS = 189

/**
 * These five colour-prefixed names at 190–194 run blue, red, orange, white, pink. That is not the
 * sixteen-colour order, so no colour offset applies to them.
 */
const val BLUE_RED_FLOWER = 190

const val RED_RED_FLOWER = 191

const val ORANGE_RED_FLOWER = 192

const val WHITE_RED_FLOWER = 193

const val PINK_RED_FLOWER = 194

/**
 * This unlit/lit pair keeps the unlit-first layout of 91/92 at 195/196. REDSTONE_WALL_TORCH sits
 * alone at 471.
 */
const val RED_UNLIT_REDSTONE_TORCH = 195

const val RED_REDSTONE_TORCH = 196

/**
 * RED_FLOWER_POT and BROWN_FLOWER_POT (197/198) are separate from FLOWER_POT (154) and from the
 * POTTED_* run that begins at 502.
 */
const val RED_FLOWER_POT = 197

const val BROWN_FLOWER_POT = 198

const val WHITE_CARPET = 199

const val ORANGE_CARPET = 200

const val MAGENTA_CARPET = 201

const val LIGHT_BLUE_CARPET = 202

const val YELLOW_CARPET = 203

const val LIME_CARPET = 204

const val PINK_CARPET = 205

const val GRAY_CARPET = 206

const val LIGHT_GRAY_CARPET = 207

const val CYAN_CARPET = 208

const val PURPLE_CARPET = 209

const val BLUE_CARPET = 210

const val BROWN_CARPET = 211

const val GREEN_CARPET = 212

const val RED_CARPET = 213

const val BLACK_CARPET = 214

const val DOUBLE_PLANT = 215

const val STANDING_BANNER = 216

const val WALL_BANNER = 217

/**
 * The inverted detector is at 218, which is 53 above DAYLIGHT_DETECTOR at 165. It is not adjacent
 * to it like the other on/off pairs.
 */
const val DAYLIGHT_DETECTOR_INVERTED = 218

const val RED_SANDSTONE = 219

const val RED_SANDSTONE_STAIRS = 220

const val DOUBLE_STONE_SLAB2 = 221

const val STONE_SLAB2 = 222

/**
 * The gate run 223–227 and the fence run 228–232 both go spruce, birch, jungle, dark oak, acacia,
 * so each fence is its gate + 5. The door run 233–237 puts acacia before dark oak, and
 * OAK_FENCE_GATE and OAK_FENCE sit far away at 498 and 474.
 */
const val SPRUCE_FENCE_GATE = 223

const val BIRCH_FENCE_GATE = 224

const val JUNGLE_FENCE_GATE = 225

const val DARK_OAK_FENCE_GATE = 226

const val ACACIA_FENCE_GATE = 227

const val SPRUCE_FENCE = 228

const val BIRCH_FENCE = 229

const val JUNGLE_FENCE = 230

const val DARK_OAK_FENCE = 231

const val ACACIA_FENCE = 232

const val SPRUCE_DOOR = 233

const val BIRCH_DOOR = 234

const val JUNGLE_DOOR = 235

const val ACACIA_DOOR = 236

const val DARK_OAK_DOOR = 237

const val WHITE_STAINED_GLASS = 238

const val ORANGE_STAINED_GLASS = 239

const val MAGENTA_STAINED_GLASS = 240

const val LIGHT_BLUE_STAINED_GLASS = 241

const val YELLOW_STAINED_GLASS = 242

const val LIME_STAINED_GLASS = 243

const val PINK_STAINED_GLASS = 244

const val GRAY_STAINED_GLASS = 245

const val LIGHT_GRAY_STAINED_GLASS = 246

const val CYAN_STAINED_GLASS = 247

const val PURPLE_STAINED_GLASS = 248

const val BLUE_STAINED_GLASS = 249

const val BROWN_STAINED_GLASS = 250

const val GREEN_STAINED_GLASS = 251

const val RED_STAINED_GLASS = 252

const val BLACK_STAINED_GLASS = 253

const val WHITE_TERRACOTTA = 254

const val ORANGE_TERRACOTTA = 255

const val MAGENTA_TERRACOTTA = 256

const val LIGHT_BLUE_TERRACOTTA = 257

const val YELLOW_TERRACOTTA = 258

const val LIME_TERRACOTTA = 259

const val PINK_TERRACOTTA = 260

const val GRAY_TERRACOTTA = 261

const val LIGHT_GRAY_TERRACOTTA = 262

const val CYAN_TERRACOTTA = 263

const val PURPLE_TERRACOTTA = 264

const val BLUE_TERRACOTTA = 265

const val BROWN_TERRACOTTA = 266

const val GREEN_TERRACOTTA = 267

const val RED_TERRACOTTA = 268

const val BLACK_TERRACOTTA = 269

const val WHITE_STAINED_GLASS_PANE = 270

const val ORANGE_STAINED_GLASS_PANE = 271

const val MAGENTA_STAINED_GLASS_PANE = 272

const val LIGHT_BLUE_STAINED_GLASS_PANE = 273

const val YELLOW_STAINED_GLASS_PANE = 274

const val LIME_STAINED_GLASS_PANE = 275

const val PINK_STAINED_GLASS_PANE = 276

const val GRAY_STAINED_GLASS_PANE = 277

const val LIGHT_GRAY_STAINED_GLASS_PANE = 278

const val CYAN_STAINED_GLASS_PANE = 279

const val PURPLE_STAINED_GLASS_PANE = 280

const val BLUE_STAINED_GLASS_PANE = 281

const val BROWN_STAINED_GLASS_PANE = 282

const val GREEN_STAINED_GLASS_PANE = 283

const val RED_STAINED_GLASS_PANE = 284

const val BLACK_STAINED_GLASS_PANE = 285

const val END_ROD = 286

const val CHORUS_PLANT = 287

const val CHORUS_FLOWER = 288

const val PURPUR_BLOCK = 289

const val PURPUR_PILLAR = 290

const val PURPUR_STAIRS = 291

const val PURPUR_DOUBLE_SLAB = 292

const val PURPUR_SLAB = 293

const val END_BRICKS = 294

const val BEETROOTS = 295

const val GRASS_PATH = 296

const val END_GATEWAY = 297

const val REPEATING_COMMAND_BLOCK = 298

const val CHAIN_COMMAND_BLOCK = 299

const val FROSTED_ICE = 300

const val STRUCTURE_BLOCK = 301

const val MAGMA = 302

const val NETHER_WART_BLOCK = 303

const val RED_NETHER_BRICK = 304

const val BONE_BLOCK = 305

const val STRUCTURE_VOID = 306

const val OBSERVER = 307

const val WHITE_SHULKER_BOX = 308

const val ORANGE_SHULKER_BOX = 309

const val MAGENTA_SHULKER_BOX = 310

const val LIGHT_BLUE_SHULKER_BOX = 311

const val YELLOW_SHULKER_BOX = 312

const val LIME_SHULKER_BOX = 313

const val PINK_SHULKER_BOX = 314

const val GRAY_SHULKER_BOX = 315

const val LIGHT_GRAY_SHULKER_BOX = 316

const val CYAN_SHULKER_BOX = 317

const val PURPLE_SHULKER_BOX = 318

const val BLUE_SHULKER_BOX = 319

const val BROWN_SHULKER_BOX = 320

const val GREEN_SHULKER_BOX = 321

const val RED_SHULKER_BOX = 322

const val BLACK_SHULKER_BOX = 323

const val WHITE_GLAZED_TERRACOTTA = 324

const val ORANGE_GLAZED_TERRACOTTA = 325

const val MAGENTA_GLAZED_TERRACOTTA = 326

const val LIGHT_BLUE_GLAZED_TERRACOTTA = 327

const val YELLOW_GLAZED_TERRACOTTA = 328

const val LIME_GLAZED_TERRACOTTA = 329

const val PINK_GLAZED_TERRACOTTA = 330

const val GRAY_GLAZED_TERRACOTTA = 331

const val LIGHT_GRAY_GLAZED_TERRACOTTA = 332

const val CYAN_GLAZED_TERRACOTTA = 333

const val PURPLE_GLAZED_TERRACOTTA = 334

const val BLUE_GLAZED_TERRACOTTA = 335

const val BROWN_GLAZED_TERRACOTTA = 336

const val GREEN_GLAZED_TERRACOTTA = 337

const val RED_GLAZED_TERRACOTTA = 338

const val BLACK_GLAZED_TERRACOTTA = 339

const val WHITE_CONCRETE = 340

const val ORANGE_CONCRETE = 341

const val MAGENTA_CONCRETE = 342

const val LIGHT_BLUE_CONCRETE = 343

const val YELLOW_CONCRETE = 344

const val LIME_CONCRETE = 345

const val PINK_CONCRETE = 346

const val GRAY_CONCRETE = 347

const val LIGHT_GRAY_CONCRETE = 348

const val CYAN_CONCRETE = 349

const val PURPLE_CONCRETE = 350

const val BLUE_CONCRETE = 351

const val BROWN_CONCRETE = 352

const val GREEN_CONCRETE = 353

const val RED_CONCRETE = 354

const val BLACK_CONCRETE = 355

const val WHITE_CONCRETE_POWDER = 356

const val ORANGE_CONCRETE_POWDER = 357

const val MAGENTA_CONCRETE_POWDER = 358

const val LIGHT_BLUE_CONCRETE_POWDER = 359

const val YELLOW_CONCRETE_POWDER = 360

const val LIME_CONCRETE_POWDER = 361

const val PINK_CONCRETE_POWDER = 362

const val GRAY_CONCRETE_POWDER = 363

const val LIGHT_GRAY_CONCRETE_POWDER = 364

const val CYAN_CONCRETE_POWDER = 365

const val PURPLE_CONCRETE_POWDER = 366

const val BLUE_CONCRETE_POWDER = 367

const val BROWN_CONCRETE_POWDER = 368

const val GREEN_CONCRETE_POWDER = 369

const val RED_CONCRETE_POWDER = 370

const val BLACK_CONCRETE_POWDER = 371

const val GRANITE = 372

const val POLISHED_GRANITE = 373

const val DIORITE = 374

const val POLISHED_DIORITE = 375

const val ANDESITE = 376

const val POLISHED_ANDESITE = 377

const val GRASS_BLOCK = 378

const val COARSE_DIRT = 379

const val PODZOL = 380

const val OAK_PLANKS = 381

const val SPRUCE_PLANKS = 382

const val BIRCH_PLANKS = 383

const val JUNGLE_PLANKS = 384

const val ACACIA_PLANKS = 385

const val DARK_OAK_PLANKS = 386

/**
 * Saplings (387–392), logs (393–398), wood (405–410), stripped wood (411–416) and leaves (417–422)
 * all list oak, spruce, birch, jungle, acacia, dark oak. So leaves minus sapling is 30 for every
 * wood, for example 422 − 392 for dark oak.
 */
const val OAK_SAPLING = 387

const val SPRUCE_SAPLING = 388

const val BIRCH_SAPLING = 389

const val JUNGLE_SAPLING = 390

const val ACACIA_SAPLING = 391

const val DARK_OAK_SAPLING = 392

const val OAK_LOG = 393

const val SPRUCE_LOG = 394

const val BIRCH_LOG = 395

const val JUNGLE_LOG = 396

const val ACACIA_LOG = 397

const val DARK_OAK_LOG = 398

/**
 * Stripped logs break the oak-first order of the neighbouring runs. Spruce starts the run at 399
 * and STRIPPED_OAK_LOG comes last at 404. Spruce through dark oak logs are five below their
 * stripped form (394 to 399), but OAK_LOG is eleven below (393 to 404). Stripped wood, by
 * contrast, is wood + 6 for all six.
 */
const val STRIPPED_SPRUCE_LOG = 399

const val STRIPPED_BIRCH_LOG = 400

const val STRIPPED_JUNGLE_LOG = 401

const val STRIPPED_ACACIA_LOG = 402

const val STRIPPED_DARK_OAK_LOG = 403

const val STRIPPED_OAK_LOG = 404

const val OAK_WOOD = 405

const val SPRUCE_WOOD = 406

const val BIRCH_WOOD = 407

const val JUNGLE_WOOD = 408

const val ACACIA_WOOD = 409

const val DARK_OAK_WOOD = 410

const val STRIPPED_OAK_WOOD = 411

const val STRIPPED_SPRUCE_WOOD = 412

const val STRIPPED_BIRCH_WOOD = 413

const val STRIPPED_JUNGLE_WOOD = 414

const val STRIPPED_ACACIA_WOOD = 415

const val STRIPPED_DARK_OAK_WOOD = 416

const val OAK_LEAVES = 417

const val SPRUCE_LEAVES = 418

const val BIRCH_LEAVES = 419

const val JUNGLE_LEAVES = 420

const val ACACIA_LEAVES = 421

const val DARK_OAK_LEAVES = 422

const val WET_SPONGE = 423

const val GLASS = 424

const val CHISELED_SANDSTONE = 425

const val CUT_SANDSTONE = 426

/**
 * Beds follow the sixteen-colour order from 427, so BLACK_BED is 427 + 15 = 442.
 */
const val WHITE_BED = 427

const val ORANGE_BED = 428

const val MAGENTA_BED = 429

const val LIGHT_BLUE_BED = 430

const val YELLOW_BED = 431

const val LIME_BED = 432

const val PINK_BED = 433

const val GRAY_BED = 434

const val LIGHT_GRAY_BED = 435

const val CYAN_BED = 436

const val PURPLE_BED = 437

const val BLUE_BED = 438

const val BROWN_BED = 439

const val GREEN_BED = 440

const val RED_BED = 441

const val BLACK_BED = 442

const val POWERED_RAIL = 443

const val COBWEB = 444

const val FERN = 445

const val SEAGRASS = 446

const val TALL_SEAGRASS = 447

const val MOVING_PISTON = 448

/**
 * Single flowers run DANDELION to OXEYE_DAISY. Their potted forms at 509–518 keep the same order,
 * 60 higher.
 */
const val DANDELION = 449

const val POPPY = 450

const val BLUE_ORCHID = 451

const val ALLIUM = 452

const val AZURE_BLUET = 453

const val RED_TULIP = 454

const val ORANGE_TULIP = 455

const val WHITE_TULIP = 456

const val PINK_TULIP = 457

const val OXEYE_DAISY = 458

const val BRICKS = 459

const val WALL_TORCH = 460

const val SPAWNER = 461

const val SIGN = 462

const val OAK_DOOR = 463

const val COBBLESTONE_STAIRS = 464

const val OAK_PRESSURE_PLATE = 465

const val SPRUCE_PRESSURE_PLATE = 466

const val BIRCH_PRESSURE_PLATE = 467

const val JUNGLE_PRESSURE_PLATE = 468

const val ACACIA_PRESSURE_PLATE = 469

const val DARK_OAK_PRESSURE_PLATE = 470

const val REDSTONE_WALL_TORCH = 471

const val SNOW_BLOCK = 472

const val SUGAR_CANE = 473

const val OAK_FENCE = 474

const val NETHER_PORTAL = 475

const val CARVED_PUMPKIN = 476

const val JACK_O_LANTERN = 477

const val REPEATER = 478

const val SPRUCE_TRAPDOOR = 479

const val BIRCH_TRAPDOOR = 480

const val JUNGLE_TRAPDOOR = 481

const val ACACIA_TRAPDOOR = 482

const val DARK_OAK_TRAPDOOR = 483

const val INFESTED_STONE = 484

const val INFESTED_COBBLESTONE = 485

const val INFESTED_STONE_BRICKS = 486

const val INFESTED_MOSSY_STONE_BRICKS = 487

const val INFESTED_CRACKED_STONE_BRICKS = 488

const val INFESTED_CHISELED_STONE_BRICKS = 489

const val STONE_BRICKS = 490

const val MOSSY_STONE_BRICKS = 491

const val CRACKED_STONE_BRICKS = 492

const val CHISELED_STONE_BRICKS = 493

const val MUSHROOM_STEM = 494

const val MELON = 495

const val ATTACHED_PUMPKIN_STEM = 496

const val ATTACHED_MELON_STEM = 497

const val OAK_FENCE_GATE = 498

const val LILY_PAD = 499

const val NETHER_BRICKS = 500

const val MOSSY_COBBLESTONE_WALL = 501

/**
 * Potted saplings 502–507 repeat the sapling order of 387–392, each 115 higher: 387 + 115 = 502
 * for oak.
 */
const val POTTED_OAK_SAPLING = 502

const val POTTED_SPRUCE_SAPLING = 503

const val POTTED_BIRCH_SAPLING = 504

const val POTTED_JUNGLE_SAPLING = 505

const val POTTED_ACACIA_SAPLING = 506

const val POTTED_DARK_OAK_SAPLING = 507

/**
 * POTTED_FERN at 508 does not follow the flower offset. FERN is 445, and 445 + 60 would be 505,
 * which is POTTED_JUNGLE_SAPLING.
 */
const val POTTED_FERN = 508

const val POTTED_DANDELION = 509

const val POTTED_POPPY = 510

const val POTTED_BLUE_ORCHID = 511

const val POTTED_ALLIUM = 512

const val POTTED_AZURE_BLUET = 513

const val POTTED_RED_TULIP = 514

const val POTTED_ORANGE_TULIP = 515

const val POTTED_WHITE_TULIP = 516

const val POTTED_PINK_TULIP = 517

const val POTTED_OXEYE_DAISY = 518

const val POTTED_RED_MUSHROOM = 519

const val POTTED_BROWN_MUSHROOM = 520

const val POTTED_DEAD_BUSH = 521

const val POTTED_CACTUS = 522

const val OAK_BUTTON = 523

const val SPRUCE_BUTTON = 524

const val BIRCH_BUTTON = 525

const val JUNGLE_BUTTON = 526

const val ACACIA_BUTTON = 527

const val DARK_OAK_BUTTON = 528

/**
 * Heads come in pairs with the wall form first, from 529 to 540. PIGLIN_HEAD and PIGLIN_WALL_HEAD
 * at 1034/1035 reverse that order, so wall = floor − 1 holds for every pair except piglin.
 */
const val SKELETON_WALL_SKULL = 529

const val SKELETON_SKULL = 530

const val WITHER_SKELETON_WALL_SKULL = 531

const val WITHER_SKELETON_SKULL = 532

const val ZOMBIE_WALL_HEAD = 533

const val ZOMBIE_HEAD = 534

const val PLAYER_WALL_HEAD = 535

const val PLAYER_HEAD = 536

const val CREEPER_WALL_HEAD = 537

const val CREEPER_HEAD = 538

const val DRAGON_WALL_HEAD = 539

const val DRAGON_HEAD = 540

const val CHIPPED_ANVIL = 541

const val DAMAGED_ANVIL = 542

const val COMPARATOR = 543

const val NETHER_QUARTZ_ORE = 544

const val CHISELED_QUARTZ_BLOCK = 545

const val QUARTZ_PILLAR = 546

const val SLIME_BLOCK = 547

const val PRISMARINE_BRICKS = 548

const val DARK_PRISMARINE = 549

const val PRISMARINE_STAIRS = 550

const val PRISMARINE_BRICK_STAIRS = 551

const val DARK_PRISMARINE_STAIRS = 552

const val PRISMARINE_SLAB = 553

const val PRISMARINE_BRICK_SLAB = 554

const val DARK_PRISMARINE_SLAB = 555

const val SUNFLOWER = 556

const val LILAC = 557

const val ROSE_BUSH = 558

const val PEONY = 559

const val LARGE_FERN = 560

/**
 * Banners follow the colour order from 561 and wall banners from 577, so a wall banner is its
 * banner + 16. The uncoloured STANDING_BANNER and WALL_BANNER are 216 and 217.
 */
const val WHITE_BANNER = 561

const val ORANGE_BANNER = 562

const val MAGENTA_BANNER = 563

const val LIGHT_BLUE_BANNER = 564

const val YELLOW_BANNER = 565

const val LIME_BANNER = 566

const val PINK_BANNER = 567

const val GRAY_BANNER = 568

const val LIGHT_GRAY_BANNER = 569

const val CYAN_BANNER = 570

const val PURPLE_BANNER = 571

const val BLUE_BANNER = 572

const val BROWN_BANNER = 573

const val GREEN_BANNER = 574

const val RED_BANNER = 575

const val BLACK_BANNER = 576

const val WHITE_WALL_BANNER = 577

const val ORANGE_WALL_BANNER = 578

const val MAGENTA_WALL_BANNER = 579

const val LIGHT_BLUE_WALL_BANNER = 580

const val YELLOW_WALL_BANNER = 581

const val LIME_WALL_BANNER = 582

const val PINK_WALL_BANNER = 583

const val GRAY_WALL_BANNER = 584

const val LIGHT_GRAY_WALL_BANNER = 585

const val CYAN_WALL_BANNER = 586

const val PURPLE_WALL_BANNER = 587

const val BLUE_WALL_BANNER = 588

const val BROWN_WALL_BANNER = 589

const val GREEN_WALL_BANNER = 590

const val RED_WALL_BANNER = 591

const val BLACK_WALL_BANNER = 592

const val CHISELED_RED_SANDSTONE = 593

const val CUT_RED_SANDSTONE = 594

/**
 * Wooden slabs 595–600 keep the oak, spruce, birch, jungle, acacia, dark oak order of the sapling
 * and log runs.
 */
const val OAK_SLAB = 595

const val SPRUCE_SLAB = 596

const val BIRCH_SLAB = 597

const val JUNGLE_SLAB = 598

const val ACACIA_SLAB = 599

const val DARK_OAK_SLAB = 600

const val SANDSTONE_SLAB = 601

const val PETRIFIED_OAK_SLAB = 602

const val COBBLESTONE_SLAB = 603

const val BRICK_SLAB = 604

const val STONE_BRICK_SLAB = 605

const val NETHER_BRICK_SLAB = 606

const val QUARTZ_SLAB = 607

const val RED_SANDSTONE_SLAB = 608

const val SMOOTH_STONE = 609

const val SMOOTH_SANDSTONE = 610

const val SMOOTH_QUARTZ = 611

const val SMOOTH_RED_SANDSTONE = 612

const val END_STONE_BRICKS = 613

const val MAGMA_BLOCK = 614

const val RED_NETHER_BRICKS = 615

const val SHULKER_BOX = 616

const val KELP = 617

const val KELP_PLANT = 618

const val DRIED_KELP_BLOCK = 619

const val TURTLE_EGG = 620

/**
 * Coral kinds always run tube, brain, bubble, fire, horn. For blocks (621/626), wall fans
 * (636/641) and fans (646/651), the live form is its dead form + 5. The plain live corals sit at
 * 631–635, but their dead forms are at 662–666, after the three ids 659–661.
 */
const val DEAD_TUBE_CORAL_BLOCK = 621

const val DEAD_BRAIN_CORAL_BLOCK = 622

const val DEAD_BUBBLE_CORAL_BLOCK = 623

const val DEAD_FIRE_CORAL_BLOCK = 624

const val DEAD_HORN_CORAL_BLOCK = 625

const val TUBE_CORAL_BLOCK = 626

const val BRAIN_CORAL_BLOCK = 627

const val BUBBLE_CORAL_BLOCK = 628

const val FIRE_CORAL_BLOCK = 629

const val HORN_CORAL_BLOCK = 630

const val TUBE_CORAL = 631

const val BRAIN_CORAL = 632

const val BUBBLE_CORAL = 633

const val FIRE_CORAL = 634

const val HORN_CORAL = 635

const val DEAD_TUBE_CORAL_WALL_FAN = 636

const val DEAD_BRAIN_CORAL_WALL_FAN = 637

const val DEAD_BUBBLE_CORAL_WALL_FAN = 638

const val DEAD_FIRE_CORAL_WALL_FAN = 639

const val DEAD_HORN_CORAL_WALL_FAN = 640

const val TUBE_CORAL_WALL_FAN = 641

const val BRAIN_CORAL_WALL_FAN = 642

const val BUBBLE_CORAL_WALL_FAN = 643

const val FIRE_CORAL_WALL_FAN = 644

const val HORN_CORAL_WALL_FAN = 645

const val DEAD_TUBE_CORAL_FAN = 646

const val DEAD_BRAIN_CORAL_FAN = 647

const val DEAD_BUBBLE_CORAL_FAN = 648

const val DEAD_FIRE_CORAL_FAN = 649

const val DEAD_HORN_CORAL_FAN = 650

const val TUBE_CORAL_FAN = 651

const val BRAIN_CORAL_FAN = 652

const val BUBBLE_CORAL_FAN = 653

const val FIRE_CORAL_FAN = 654

const val HORN_CORAL_FAN = 655

const val SEA_PICKLE = 656

const val BLUE_ICE = 657

const val CONDUIT = 658

/**
 * VOID_AIR and CAVE_AIR have ids of their own, 659 and 660. A test of id == AIR matches neither,
 * and this file defines no shared Block value for them.
 */
const val VOID_AIR = 659

const val CAVE_AIR = 660

const val BUBBLE_COLUMN = 661

const val DEAD_TUBE_CORAL = 662

const val DEAD_BRAIN_CORAL = 663

const val DEAD_BUBBLE_CORAL = 664

const val DEAD_FIRE_CORAL = 665

const val DEAD_HORN_CORAL = 666

const val CORNFLOWER = 667

const val WITHER_ROSE = 668

const val LILY_OF_THE_VALLEY = 669

/**
 * Standing signs 670–675 go oak, spruce, birch, acacia, jungle, dark oak, with acacia before
 * jungle unlike the sapling run. Wall signs 676–681 repeat that order, so a wall sign is its sign
 * + 6.
 */
const val OAK_SIGN = 670

const val SPRUCE_SIGN = 671

const val BIRCH_SIGN = 672

const val ACACIA_SIGN = 673

const val JUNGLE_SIGN = 674

const val DARK_OAK_SIGN = 675

const val OAK_WALL_SIGN = 676

const val SPRUCE_WALL_SIGN = 677

const val BIRCH_WALL_SIGN = 678

const val ACACIA_WALL_SIGN = 679

const val JUNGLE_WALL_SIGN = 680

const val DARK_OAK_WALL_SIGN = 681

const val POTTED_CORNFLOWER = 682

const val POTTED_LILY_OF_THE_VALLEY = 683

const val POTTED_WITHER_ROSE = 684

const val SMOOTH_STONE_SLAB = 685

const val CUT_SANDSTONE_SLAB = 686

const val CUT_RED_SANDSTONE_SLAB = 687

const val BAMBOO_SAPLING = 688

const val BAMBOO = 689

const val POTTED_BAMBOO = 690

/**
 * Stairs 691–703 and slabs 704–716 list the same thirteen materials in the same order, so a slab
 * is its stairs + 13: DIORITE_STAIRS 703 + 13 = 716 = DIORITE_SLAB.
 */
const val POLISHED_GRANITE_STAIRS = 691

const val SMOOTH_RED_SANDSTONE_STAIRS = 692

const val MOSSY_STONE_BRICK_STAIRS = 693

const val POLISHED_DIORITE_STAIRS = 694

const val MOSSY_COBBLESTONE_STAIRS = 695

const val END_STONE_BRICK_STAIRS = 696

const val SMOOTH_SANDSTONE_STAIRS = 697

const val SMOOTH_QUARTZ_STAIRS = 698

const val GRANITE_STAIRS = 699

const val ANDESITE_STAIRS = 700

const val RED_NETHER_BRICK_STAIRS = 701

const val POLISHED_ANDESITE_STAIRS = 702

const val DIORITE_STAIRS = 703

const val POLISHED_GRANITE_SLAB = 704

const val SMOOTH_RED_SANDSTONE_SLAB = 705

const val MOSSY_STONE_BRICK_SLAB = 706

const val POLISHED_DIORITE_SLAB = 707

const val MOSSY_COBBLESTONE_SLAB = 708

const val END_STONE_BRICK_SLAB = 709

const val SMOOTH_SANDSTONE_SLAB = 710

const val SMOOTH_QUARTZ_SLAB = 711

const val GRANITE_SLAB = 712

const val ANDESITE_SLAB = 713

const val RED_NETHER_BRICK_SLAB = 714

const val POLISHED_ANDESITE_SLAB = 715

const val DIORITE_SLAB = 716

/**
 * Walls 717–728 cover a different set and order of materials than the stairs and slabs just before
 * them, so no fixed offset reaches a wall from those runs.
 */
const val BRICK_WALL = 717

const val PRISMARINE_WALL = 718

const val RED_SANDSTONE_WALL = 719

const val MOSSY_STONE_BRICK_WALL = 720

const val GRANITE_WALL = 721

const val STONE_BRICK_WALL = 722

const val NETHER_BRICK_WALL = 723

const val ANDESITE_WALL = 724

const val RED_NETHER_BRICK_WALL = 725

const val SANDSTONE_WALL = 726

const val END_STONE_BRICK_WALL = 727

const val DIORITE_WALL = 728

const val SCAFFOLDING = 729

const val LOOM = 730

const val BARREL = 731

const val SMOKER = 732

const val BLAST_FURNACE = 733

const val CARTOGRAPHY_TABLE = 734

const val FLETCHING_TABLE = 735

const val GRINDSTONE = 736

const val LECTERN = 737

const val SMITHING_TABLE = 738

const val STONECUTTER = 739

const val BELL = 740

const val LANTERN = 741

const val CAMPFIRE = 742

const val SWEET_BERRY_BUSH = 743

const val JIGSAW = 744

const val COMPOSTER = 745

const val BEE_NEST = 746

const val BEEHIVE = 747

const val HONEY_BLOCK = 748

const val HONEYCOMB_BLOCK = 749

const val NETHER_GOLD_ORE = 750

const val SOUL_FIRE = 751

const val SOUL_SOIL = 752

const val BASALT = 753

const val POLISHED_BASALT = 754

const val SOUL_TORCH = 755

const val SOUL_WALL_TORCH = 756

const val CHAIN = 757

const val SOUL_LANTERN = 758

const val SOUL_CAMPFIRE = 759

/**
 * The warped run 760–768 and the crimson run 769–780 have different lengths and layouts. From 781
 * to 802 the ids pair up crimson then warped, so each crimson id in that span is odd and its
 * warped partner is the next even number.
 */
const val WARPED_STEM = 760

const val STRIPPED_WARPED_STEM = 761

const val WARPED_HYPHAE = 762

const val STRIPPED_WARPED_HYPHAE = 763

const val WARPED_NYLIUM = 764

const val WARPED_FUNGUS = 765

const val WARPED_WART_BLOCK = 766

const val WARPED_ROOTS = 767

const val NETHER_SPROUTS = 768

const val CRIMSON_STEM = 769

const val STRIPPED_CRIMSON_STEM = 770

const val CRIMSON_HYPHAE = 771

const val STRIPPED_CRIMSON_HYPHAE = 772

const val CRIMSON_NYLIUM = 773

const val CRIMSON_FUNGUS = 774

const val SHROOMLIGHT = 775

const val WEEPING_VINES = 776

const val WEEPING_VINES_PLANT = 777

const val TWISTING_VINES = 778

const val TWISTING_VINES_PLANT = 779

const val CRIMSON_ROOTS = 780

const val CRIMSON_PLANKS = 781

const val WARPED_PLANKS = 782

const val CRIMSON_SLAB = 783

const val WARPED_SLAB = 784

const val CRIMSON_PRESSURE_PLATE = 785

const val WARPED_PRESSURE_PLATE = 786

const val CRIMSON_FENCE = 787

const val WARPED_FENCE = 788

const val CRIMSON_TRAPDOOR = 789

const val WARPED_TRAPDOOR = 790

const val CRIMSON_FENCE_GATE = 791

const val WARPED_FENCE_GATE = 792

const val CRIMSON_STAIRS = 793

const val WARPED_STAIRS = 794

const val CRIMSON_BUTTON = 795

const val WARPED_BUTTON = 796

const val CRIMSON_DOOR = 797

const val WARPED_DOOR = 798

const val CRIMSON_SIGN = 799

const val WARPED_SIGN = 800

const val CRIMSON_WALL_SIGN = 801

const val WARPED_WALL_SIGN = 802

const val TARGET = 803

const val NETHERITE_BLOCK = 804

const val ANCIENT_DEBRIS = 805

const val CRYING_OBSIDIAN = 806

const val RESPAWN_ANCHOR = 807

const val POTTED_CRIMSON_FUNGUS = 808

const val POTTED_WARPED_FUNGUS = 809

const val POTTED_CRIMSON_ROOTS = 810

const val POTTED_WARPED_ROOTS = 811

const val LODESTONE = 812

/**
 * Blackstone orders its four forms block, stairs, wall, slab (813–816), with wall before slab. The
 * deepslate sets order theirs block, stairs, slab, wall, so the same offset gives different forms
 * in the two families.
 */
const val BLACKSTONE = 813

const val BLACKSTONE_STAIRS = 814

const val BLACKSTONE_WALL = 815

const val BLACKSTONE_SLAB = 816

const val POLISHED_BLACKSTONE = 817

const val POLISHED_BLACKSTONE_BRICKS = 818

const val CRACKED_POLISHED_BLACKSTONE_BRICKS = 819

const val CHISELED_POLISHED_BLACKSTONE = 820

const val POLISHED_BLACKSTONE_BRICK_SLAB = 821

const val POLISHED_BLACKSTONE_BRICK_STAIRS = 822

const val POLISHED_BLACKSTONE_BRICK_WALL = 823

const val GILDED_BLACKSTONE = 824

const val POLISHED_BLACKSTONE_STAIRS = 825

const val POLISHED_BLACKSTONE_SLAB = 826

const val POLISHED_BLACKSTONE_PRESSURE_PLATE = 827

const val POLISHED_BLACKSTONE_BUTTON = 828

const val POLISHED_BLACKSTONE_WALL = 829

const val CHISELED_NETHER_BRICKS = 830

const val CRACKED_NETHER_BRICKS = 831

const val QUARTZ_BRICKS = 832

/**
 * Deepslate ores are scattered: 833–835, 838–840, 845 and 898 for copper. Each also sits far from
 * its plain ore, so neither family is one contiguous range.
 */
const val DEEPSLATE_GOLD_ORE = 833

const val DEEPSLATE_IRON_ORE = 834

const val DEEPSLATE_COAL_ORE = 835

const val AZALEA_LEAVES = 836

const val FLOWERING_AZALEA_LEAVES = 837

const val DEEPSLATE_LAPIS_ORE = 838

const val DEEPSLATE_DIAMOND_ORE = 839

const val DEEPSLATE_REDSTONE_ORE = 840

const val GLOW_LICHEN = 841

const val WATER_CAULDRON = 842

const val LAVA_CAULDRON = 843

const val POWDER_SNOW_CAULDRON = 844

const val DEEPSLATE_EMERALD_ORE = 845

const val LIGHT = 846

const val DIRT_PATH = 847

/**
 * The plain CANDLE at 848 precedes the sixteen coloured candles at 849–864. CANDLE_CAKE at 865
 * precedes the coloured cakes at 866–881, so a coloured cake is its candle + 17: WHITE_CANDLE 849
 * + 17 = 866.
 */
const val CANDLE = 848

const val WHITE_CANDLE = 849

const val ORANGE_CANDLE = 850

const val MAGENTA_CANDLE = 851

const val LIGHT_BLUE_CANDLE = 852

const val YELLOW_CANDLE = 853

const val LIME_CANDLE = 854

const val PINK_CANDLE = 855

const val GRAY_CANDLE = 856

const val LIGHT_GRAY_CANDLE = 857

const val CYAN_CANDLE = 858

const val PURPLE_CANDLE = 859

const val BLUE_CANDLE = 860

const val BROWN_CANDLE = 861

const val GREEN_CANDLE = 862

const val RED_CANDLE = 863

const val BLACK_CANDLE = 864

const val CANDLE_CAKE = 865

const val WHITE_CANDLE_CAKE = 866

const val ORANGE_CANDLE_CAKE = 867

const val MAGENTA_CANDLE_CAKE = 868

const val LIGHT_BLUE_CANDLE_CAKE = 869

const val YELLOW_CANDLE_CAKE = 870

const val LIME_CANDLE_CAKE = 871

const val PINK_CANDLE_CAKE = 872

const val GRAY_CANDLE_CAKE = 873

const val LIGHT_GRAY_CANDLE_CAKE = 874

const val CYAN_CANDLE_CAKE = 875

const val PURPLE_CANDLE_CAKE = 876

const val BLUE_CANDLE_CAKE = 877

const val BROWN_CANDLE_CAKE = 878

const val GREEN_CANDLE_CAKE = 879

const val RED_CANDLE_CAKE = 880

const val BLACK_CANDLE_CAKE = 881

const val AMETHYST_BLOCK = 882

const val BUDDING_AMETHYST = 883

const val AMETHYST_CLUSTER = 884

const val LARGE_AMETHYST_BUD = 885

const val MEDIUM_AMETHYST_BUD = 886

const val SMALL_AMETHYST_BUD = 887

const val TUFF = 888

const val CALCITE = 889

const val TINTED_GLASS = 890

const val POWDER_SNOW = 891

const val SCULK_SENSOR = 892

/**
 * Unwaxed copper blocks, cut copper, stairs and slabs (893–910) each go oxidized, weathered,
 * exposed, plain. The waxed block run 911–914 swaps the ends to plain, weathered, exposed,
 * oxidized. The waxed cut, stairs and slab runs (915–926) return to oxidized-first.
 */
const val OXIDIZED_COPPER = 893

const val WEATHERED_COPPER = 894

const val EXPOSED_COPPER = 895

const val COPPER_BLOCK = 896

/**
 * COPPER_ORE (897) and DEEPSLATE_COPPER_ORE (898) sit inside the copper block runs, away from the
 * other ores near 15–17 and 833–845.
 */
const val COPPER_ORE = 897

const val DEEPSLATE_COPPER_ORE = 898

const val OXIDIZED_CUT_COPPER = 899

const val WEATHERED_CUT_COPPER = 900

const val EXPOSED_CUT_COPPER = 901

const val CUT_COPPER = 902

const val OXIDIZED_CUT_COPPER_STAIRS = 903

const val WEATHERED_CUT_COPPER_STAIRS = 904

const val EXPOSED_CUT_COPPER_STAIRS = 905

const val CUT_COPPER_STAIRS = 906

const val OXIDIZED_CUT_COPPER_SLAB = 907

const val WEATHERED_CUT_COPPER_SLAB = 908

const val EXPOSED_CUT_COPPER_SLAB = 909

const val CUT_COPPER_SLAB = 910

const val WAXED_COPPER_BLOCK = 911

const val WAXED_WEATHERED_COPPER = 912

const val WAXED_EXPOSED_COPPER = 913

const val WAXED_OXIDIZED_COPPER = 914

const val WAXED_OXIDIZED_CUT_COPPER = 915

const val WAXED_WEATHERED_CUT_COPPER = 916

const val WAXED_EXPOSED_CUT_COPPER = 917

const val WAXED_CUT_COPPER = 918

const val WAXED_OXIDIZED_CUT_COPPER_STAIRS = 919

const val WAXED_WEATHERED_CUT_COPPER_STAIRS = 920

const val WAXED_EXPOSED_CUT_COPPER_STAIRS = 921

const val WAXED_CUT_COPPER_STAIRS = 922

const val WAXED_OXIDIZED_CUT_COPPER_SLAB = 923

const val WAXED_WEATHERED_CUT_COPPER_SLAB = 924

const val WAXED_EXPOSED_CUT_COPPER_SLAB = 925

const val WAXED_CUT_COPPER_SLAB = 926

const val LIGHTNING_ROD = 927

const val POINTED_DRIPSTONE = 928

const val DRIPSTONE_BLOCK = 929

const val CAVE_VINES = 930

const val CAVE_VINES_PLANT = 931

const val SPORE_BLOSSOM = 932

const val AZALEA = 933

const val FLOWERING_AZALEA = 934

const val MOSS_CARPET = 935

const val MOSS_BLOCK = 936

const val BIG_DRIPLEAF = 937

const val BIG_DRIPLEAF_STEM = 938

const val SMALL_DRIPLEAF = 939

const val HANGING_ROOTS = 940

const val ROOTED_DIRT = 941

/**
 * Cobbled, polished, tile and brick deepslate each take four ids in the order block, stairs, slab,
 * wall (943–946, 947–950, 951–954, 955–958). For these four sets, stairs = block + 1, slab = block
 * + 2 and wall = block + 3.
 */
const val DEEPSLATE = 942

const val COBBLED_DEEPSLATE = 943

const val COBBLED_DEEPSLATE_STAIRS = 944

const val COBBLED_DEEPSLATE_SLAB = 945

const val COBBLED_DEEPSLATE_WALL = 946

const val POLISHED_DEEPSLATE = 947

const val POLISHED_DEEPSLATE_STAIRS = 948

const val POLISHED_DEEPSLATE_SLAB = 949

const val POLISHED_DEEPSLATE_WALL = 950

const val DEEPSLATE_TILES = 951

const val DEEPSLATE_TILE_STAIRS = 952

const val DEEPSLATE_TILE_SLAB = 953

const val DEEPSLATE_TILE_WALL = 954

const val DEEPSLATE_BRICKS = 955

const val DEEPSLATE_BRICK_STAIRS = 956

const val DEEPSLATE_BRICK_SLAB = 957

const val DEEPSLATE_BRICK_WALL = 958

const val CHISELED_DEEPSLATE = 959

const val CRACKED_DEEPSLATE_BRICKS = 960

const val CRACKED_DEEPSLATE_TILES = 961

const val INFESTED_DEEPSLATE = 962

const val SMOOTH_BASALT = 963

const val RAW_IRON_BLOCK = 964

const val RAW_COPPER_BLOCK = 965

const val RAW_GOLD_BLOCK = 966

const val POTTED_AZALEA_BUSH = 967

const val POTTED_FLOWERING_AZALEA_BUSH = 968

const val MANGROVE_PLANKS = 969

const val MANGROVE_PROPAGULE = 970

const val MANGROVE_LOG = 971

const val MANGROVE_ROOTS = 972

const val MUDDY_MANGROVE_ROOTS = 973

const val STRIPPED_MANGROVE_LOG = 974

const val MANGROVE_WOOD = 975

const val STRIPPED_MANGROVE_WOOD = 976

const val MANGROVE_LEAVES = 977

const val MANGROVE_SIGN = 978

const val MANGROVE_WALL_SIGN = 979

const val MANGROVE_PRESSURE_PLATE = 980

const val MANGROVE_TRAPDOOR = 981

const val PACKED_MUD = 982

const val MUD_BRICKS = 983

const val MUD_BRICK_STAIRS = 984

const val POTTED_MANGROVE_PROPAGULE = 985

const val MANGROVE_BUTTON = 986

const val MANGROVE_STAIRS = 987

const val MANGROVE_SLAB = 988

const val MUD_BRICK_SLAB = 989

const val MANGROVE_FENCE_GATE = 990

const val MANGROVE_FENCE = 991

const val MANGROVE_DOOR = 992

const val MUD_BRICK_WALL = 993

const val SCULK = 994

const val SCULK_VEIN = 995

const val SCULK_CATALYST = 996

const val SCULK_SHRIEKER = 997

const val MUD = 998

const val OCHRE_FROGLIGHT = 999

const val VERDANT_FROGLIGHT = 1000

const val PEARLESCENT_FROGLIGHT = 1001

const val FROGSPAWN = 1002

const val REINFORCED_DEEPSLATE = 1003

const val BAMBOO_PLANKS = 1004

const val BAMBOO_MOSAIC = 1005

const val BAMBOO_BLOCK = 1006

const val STRIPPED_BAMBOO_BLOCK = 1007

const val CHISELED_BOOKSHELF = 1008

const val BAMBOO_SIGN = 1009

const val BAMBOO_WALL_SIGN = 1010

/**
 * Hanging signs 1011–1020 end dark oak, crimson, warped, mangrove, bamboo. Wall hanging signs
 * 1021–1030 end dark oak, mangrove, crimson, warped, bamboo. Adding 10 gives the right wall form
 * for oak through dark oak and for bamboo, but 1017 + 10 for crimson lands on the mangrove id.
 */
const val OAK_HANGING_SIGN = 1011

const val SPRUCE_HANGING_SIGN = 1012

const val BIRCH_HANGING_SIGN = 1013

const val ACACIA_HANGING_SIGN = 1014

const val JUNGLE_HANGING_SIGN = 1015

const val DARK_OAK_HANGING_SIGN = 1016

const val CRIMSON_HANGING_SIGN = 1017

const val WARPED_HANGING_SIGN = 1018

const val MANGROVE_HANGING_SIGN = 1019

const val BAMBOO_HANGING_SIGN = 1020

const val OAK_WALL_HANGING_SIGN = 1021

const val SPRUCE_WALL_HANGING_SIGN = 1022

const val BIRCH_WALL_HANGING_SIGN = 1023

const val ACACIA_WALL_HANGING_SIGN = 1024

const val JUNGLE_WALL_HANGING_SIGN = 1025

const val DARK_OAK_WALL_HANGING_SIGN = 1026

const val MANGROVE_WALL_HANGING_SIGN = 1027

const val CRIMSON_WALL_HANGING_SIGN = 1028

const val WARPED_WALL_HANGING_SIGN = 1029

const val BAMBOO_WALL_HANGING_SIGN = 1030

const val BAMBOO_PRESSURE_PLATE = 1031

const val BAMBOO_TRAPDOOR = 1032

const val BAMBOO_BUTTON = 1033

/**
 * The piglin pair lists the floor head before the wall head, the reverse of the earlier head pairs
 * at 529–540.
 */
const val PIGLIN_HEAD = 1034

const val PIGLIN_WALL_HEAD = 1035

const val BAMBOO_STAIRS = 1036

const val BAMBOO_MOSAIC_STAIRS = 1037

const val BAMBOO_SLAB = 1038

const val BAMBOO_MOSAIC_SLAB = 1039

const val BAMBOO_FENCE_GATE = 1040

const val BAMBOO_FENCE = 1041

const val BAMBOO_DOOR = 1042

const val CHERRY_PLANKS = 1043

const val CHERRY_SAPLING = 1044

const val SUSPICIOUS_SAND = 1045

const val CHERRY_LOG = 1046

const val STRIPPED_CHERRY_LOG = 1047

const val CHERRY_WOOD = 1048

const val STRIPPED_CHERRY_WOOD = 1049

const val CHERRY_LEAVES = 1050

const val TORCHFLOWER = 1051

const val CHERRY_SIGN = 1052

const val CHERRY_WALL_SIGN = 1053

const val CHERRY_HANGING_SIGN = 1054

const val CHERRY_WALL_HANGING_SIGN = 1055

const val CHERRY_PRESSURE_PLATE = 1056

const val CHERRY_TRAPDOOR = 1057

const val POTTED_TORCHFLOWER = 1058

const val POTTED_CHERRY_SAPLING = 1059

const val CHERRY_BUTTON = 1060

const val CHERRY_STAIRS = 1061

const val CHERRY_SLAB = 1062

const val CHERRY_FENCE_GATE = 1063

const val CHERRY_FENCE = 1064

const val CHERRY_DOOR = 1065

const val TORCHFLOWER_CROP = 1066

const val PINK_PETALS = 1067

const val DECORATED_POT = 1068

const val SUSPICIOUS_GRAVEL = 1069

const val PITCHER_CROP = 1070

const val PITCHER_PLANT = 1071

const val SNIFFER_EGG = 1072

const val CALIBRATED_SCULK_SENSOR = 1073

const val SHORT_GRASS = 1074

/**
 * TUFF itself is 888, far from its variants here. In the tuff, polished and brick sets the slab
 * comes before the stairs, the reverse of the stairs-then-slab order used for deepslate.
 */
const val TUFF_SLAB = 1075

const val TUFF_STAIRS = 1076

const val TUFF_WALL = 1077

const val POLISHED_TUFF = 1078

const val POLISHED_TUFF_SLAB = 1079

const val POLISHED_TUFF_STAIRS = 1080

const val POLISHED_TUFF_WALL = 1081

const val CHISELED_TUFF = 1082

const val TUFF_BRICKS = 1083

const val TUFF_BRICK_SLAB = 1084

const val TUFF_BRICK_STAIRS = 1085

const val TUFF_BRICK_WALL = 1086

const val CHISELED_TUFF_BRICKS = 1087

const val OXIDIZED_CHISELED_COPPER = 1088

const val WEATHERED_CHISELED_COPPER = 1089

const val EXPOSED_CHISELED_COPPER = 1090

const val CHISELED_COPPER = 1091

const val WAXED_OXIDIZED_CHISELED_COPPER = 1092

const val WAXED_WEATHERED_CHISELED_COPPER = 1093

const val WAXED_EXPOSED_CHISELED_COPPER = 1094

const val WAXED_CHISELED_COPPER = 1095

/**
 * Copper doors (1096–1099) and trapdoors (1104–1107) go plain, exposed, oxidized, weathered.
 * Grates (1112–1115) and bulbs (1120–1123) go plain, exposed, weathered, oxidized. Chiseled copper
 * (1088–1091) goes oxidized, weathered, exposed, plain. The weathering stage has no fixed position
 * across copper runs.
 */
const val COPPER_DOOR = 1096

const val EXPOSED_COPPER_DOOR = 1097

const val OXIDIZED_COPPER_DOOR = 1098

const val WEATHERED_COPPER_DOOR = 1099

const val WAXED_COPPER_DOOR = 1100

const val WAXED_EXPOSED_COPPER_DOOR = 1101

const val WAXED_OXIDIZED_COPPER_DOOR = 1102

const val WAXED_WEATHERED_COPPER_DOOR = 1103

const val COPPER_TRAPDOOR = 1104

const val EXPOSED_COPPER_TRAPDOOR = 1105

const val OXIDIZED_COPPER_TRAPDOOR = 1106

const val WEATHERED_COPPER_TRAPDOOR = 1107

const val WAXED_COPPER_TRAPDOOR = 1108

const val WAXED_EXPOSED_COPPER_TRAPDOOR = 1109

const val WAXED_OXIDIZED_COPPER_TRAPDOOR = 1110

const val WAXED_WEATHERED_COPPER_TRAPDOOR = 1111

const val COPPER_GRATE = 1112

const val EXPOSED_COPPER_GRATE = 1113

const val WEATHERED_COPPER_GRATE = 1114

const val OXIDIZED_COPPER_GRATE = 1115

const val WAXED_COPPER_GRATE = 1116

const val WAXED_EXPOSED_COPPER_GRATE = 1117

const val WAXED_WEATHERED_COPPER_GRATE = 1118

const val WAXED_OXIDIZED_COPPER_GRATE = 1119

const val COPPER_BULB = 1120

const val EXPOSED_COPPER_BULB = 1121

const val WEATHERED_COPPER_BULB = 1122

const val OXIDIZED_COPPER_BULB = 1123

const val WAXED_COPPER_BULB = 1124

const val WAXED_EXPOSED_COPPER_BULB = 1125

const val WAXED_WEATHERED_COPPER_BULB = 1126

const val WAXED_OXIDIZED_COPPER_BULB = 1127

const val CRAFTER = 1128

const val TRIAL_SPAWNER = 1129

const val VAULT = 1130

const val HEAVY_CORE = 1131

/**
 * The pale oak run starts with PALE_OAK_WOOD at 1132 rather than planks, so its internal offsets
 * differ from the cherry and mangrove runs.
 */
const val PALE_OAK_WOOD = 1132

const val PALE_OAK_PLANKS = 1133

const val PALE_OAK_SAPLING = 1134

const val PALE_OAK_LOG = 1135

const val STRIPPED_PALE_OAK_LOG = 1136

const val STRIPPED_PALE_OAK_WOOD = 1137

const val PALE_OAK_LEAVES = 1138

const val CREAKING_HEART = 1139

const val PALE_OAK_SIGN = 1140

const val PALE_OAK_WALL_SIGN = 1141

const val PALE_OAK_HANGING_SIGN = 1142

const val PALE_OAK_WALL_HANGING_SIGN = 1143

const val PALE_OAK_PRESSURE_PLATE = 1144

const val PALE_OAK_TRAPDOOR = 1145

const val POTTED_PALE_OAK_SAPLING = 1146

const val PALE_OAK_BUTTON = 1147

const val PALE_OAK_STAIRS = 1148

const val PALE_OAK_SLAB = 1149

const val PALE_OAK_FENCE_GATE = 1150

const val PALE_OAK_FENCE = 1151

const val PALE_OAK_DOOR = 1152

const val PALE_MOSS_BLOCK = 1153

const val PALE_MOSS_CARPET = 1154

const val PALE_HANGING_MOSS = 1155

const val RESIN_CLUMP = 1156

const val RESIN_BLOCK = 1157

const val RESIN_BRICKS = 1158

const val RESIN_BRICK_STAIRS = 1159

const val RESIN_BRICK_SLAB = 1160

const val RESIN_BRICK_WALL = 1161

const val CHISELED_RESIN_BRICKS = 1162

const val OPEN_EYEBLOSSOM = 1163

const val CLOSED_EYEBLOSSOM = 1164

const val POTTED_OPEN_EYEBLOSSOM = 1165

const val POTTED_CLOSED_EYEBLOSSOM = 1166

const val BUSH = 1167

const val SHORT_DRY_GRASS = 1168

const val TALL_DRY_GRASS = 1169

const val CACTUS_FLOWER = 1170

const val TEST_BLOCK = 1171

const val TEST_INSTANCE_BLOCK = 1172

const val WILDFLOWERS = 1173

const val LEAF_LITTER = 1174

const val FIREFLY_BUSH = 1175

const val DRIED_GHAST = 1176

/**
 * Shelves 1177–1188 are in alphabetical order of wood name. POPLAR_SHELF sits far away at 1312, so
 * shelves are not one contiguous range.
 */
const val ACACIA_SHELF = 1177

const val BAMBOO_SHELF = 1178

const val BIRCH_SHELF = 1179

const val CHERRY_SHELF = 1180

const val CRIMSON_SHELF = 1181

const val DARK_OAK_SHELF = 1182

const val JUNGLE_SHELF = 1183

const val MANGROVE_SHELF = 1184

const val OAK_SHELF = 1185

const val PALE_OAK_SHELF = 1186

const val SPRUCE_SHELF = 1187

const val WARPED_SHELF = 1188

const val COPPER_TORCH = 1189

const val COPPER_WALL_TORCH = 1190

/**
 * Bars, chains, lanterns, chests and golem statues each take eight ids: plain, exposed, weathered,
 * oxidized, then the waxed four in the same order. IRON_CHAIN at 1199 sits between bars and
 * chains, so chain = bar + 9, while lantern = chain + 8.
 */
const val COPPER_BARS = 1191

const val EXPOSED_COPPER_BARS = 1192

const val WEATHERED_COPPER_BARS = 1193

const val OXIDIZED_COPPER_BARS = 1194

const val WAXED_COPPER_BARS = 1195

const val WAXED_EXPOSED_COPPER_BARS = 1196

const val WAXED_WEATHERED_COPPER_BARS = 1197

const val WAXED_OXIDIZED_COPPER_BARS = 1198

const val IRON_CHAIN = 1199

const val COPPER_CHAIN = 1200

const val EXPOSED_COPPER_CHAIN = 1201

const val WEATHERED_COPPER_CHAIN = 1202

const val OXIDIZED_COPPER_CHAIN = 1203

const val WAXED_COPPER_CHAIN = 1204

const val WAXED_EXPOSED_COPPER_CHAIN = 1205

const val WAXED_WEATHERED_COPPER_CHAIN = 1206

const val WAXED_OXIDIZED_COPPER_CHAIN = 1207

const val COPPER_LANTERN = 1208

const val EXPOSED_COPPER_LANTERN = 1209

const val WEATHERED_COPPER_LANTERN = 1210

const val OXIDIZED_COPPER_LANTERN = 1211

const val WAXED_COPPER_LANTERN = 1212

const val WAXED_EXPOSED_COPPER_LANTERN = 1213

const val WAXED_WEATHERED_COPPER_LANTERN = 1214

const val WAXED_OXIDIZED_COPPER_LANTERN = 1215

const val COPPER_CHEST = 1216

const val EXPOSED_COPPER_CHEST = 1217

const val WEATHERED_COPPER_CHEST = 1218

const val OXIDIZED_COPPER_CHEST = 1219

const val WAXED_COPPER_CHEST = 1220

const val WAXED_EXPOSED_COPPER_CHEST = 1221

const val WAXED_WEATHERED_COPPER_CHEST = 1222

const val WAXED_OXIDIZED_COPPER_CHEST = 1223

const val COPPER_GOLEM_STATUE = 1224

const val EXPOSED_COPPER_GOLEM_STATUE = 1225

const val WEATHERED_COPPER_GOLEM_STATUE = 1226

const val OXIDIZED_COPPER_GOLEM_STATUE = 1227

const val WAXED_COPPER_GOLEM_STATUE = 1228

const val WAXED_EXPOSED_COPPER_GOLEM_STATUE = 1229

const val WAXED_WEATHERED_COPPER_GOLEM_STATUE = 1230

const val WAXED_OXIDIZED_COPPER_GOLEM_STATUE = 1231

/**
 * These seven rods have no plain member. LIGHTNING_ROD is 927, well outside the range 1232–1238.
 */
const val EXPOSED_LIGHTNING_ROD = 1232

const val WEATHERED_LIGHTNING_ROD = 1233

const val OXIDIZED_LIGHTNING_ROD = 1234

const val WAXED_LIGHTNING_ROD = 1235

const val WAXED_EXPOSED_LIGHTNING_ROD = 1236

const val WAXED_WEATHERED_LIGHTNING_ROD = 1237

const val WAXED_OXIDIZED_LIGHTNING_ROD = 1238

const val GOLDEN_DANDELION = 1239

const val POTTED_GOLDEN_DANDELION = 1240

/**
 * The sulfur run 1241–1254 has fourteen ids, with POTENT_SULFUR second. The cinnabar run 1255–1267
 * has thirteen, so from the slab onward a cinnabar form is its sulfur form + 13 (1243 + 13 =
 * 1256). SULFUR itself + 13 gives CHISELED_SULFUR, not CINNABAR.
 */
const val SULFUR = 1241

const val POTENT_SULFUR = 1242

const val SULFUR_SLAB = 1243

const val SULFUR_STAIRS = 1244

const val SULFUR_WALL = 1245

const val POLISHED_SULFUR = 1246

const val POLISHED_SULFUR_SLAB = 1247

const val POLISHED_SULFUR_STAIRS = 1248

const val POLISHED_SULFUR_WALL = 1249

const val SULFUR_BRICKS = 1250

const val SULFUR_BRICK_SLAB = 1251

const val SULFUR_BRICK_STAIRS = 1252

const val SULFUR_BRICK_WALL = 1253

const val CHISELED_SULFUR = 1254

const val CINNABAR = 1255

const val CINNABAR_SLAB = 1256

const val CINNABAR_STAIRS = 1257

const val CINNABAR_WALL = 1258

const val POLISHED_CINNABAR = 1259

const val POLISHED_CINNABAR_SLAB = 1260

const val POLISHED_CINNABAR_STAIRS = 1261

const val POLISHED_CINNABAR_WALL = 1262

const val CINNABAR_BRICKS = 1263

const val CINNABAR_BRICK_SLAB = 1264

const val CINNABAR_BRICK_STAIRS = 1265

const val CINNABAR_BRICK_WALL = 1266

const val CHISELED_CINNABAR = 1267

const val SULFUR_SPIKE = 1268

/**
 * Poplar is split across two runs, 1269–1277 and 1312–1326. The wool stairs and slabs, STRAW_BED
 * and RED_SHRUB sit between them.
 */
const val POPLAR_PLANKS = 1269

const val POPLAR_SAPLING = 1270

const val POPLAR_LOG = 1271

const val STRIPPED_POPLAR_LOG = 1272

const val POPLAR_WOOD = 1273

const val STRIPPED_POPLAR_WOOD = 1274

const val RED_POPLAR_LEAVES = 1275

const val ORANGE_POPLAR_LEAVES = 1276

const val YELLOW_POPLAR_LEAVES = 1277

const val STRAW_BED = 1278

const val RED_SHRUB = 1279

/**
 * Wool stairs follow the colour order from 1280, which is WHITE_WOOL 36 + 1244. The wool slabs
 * that follow are stairs + 16, so RED_WOOL_SLAB is 1296 + 14 = 1310.
 */
const val WHITE_WOOL_STAIRS = 1280

const val ORANGE_WOOL_STAIRS = 1281

const val MAGENTA_WOOL_STAIRS = 1282

const val LIGHT_BLUE_WOOL_STAIRS = 1283

const val YELLOW_WOOL_STAIRS = 1284

const val LIME_WOOL_STAIRS = 1285

const val PINK_WOOL_STAIRS = 1286

const val GRAY_WOOL_STAIRS = 1287

const val LIGHT_GRAY_WOOL_STAIRS = 1288

const val CYAN_WOOL_STAIRS = 1289

const val PURPLE_WOOL_STAIRS = 1290

const val BLUE_WOOL_STAIRS = 1291

const val BROWN_WOOL_STAIRS = 1292

const val GREEN_WOOL_STAIRS = 1293

const val RED_WOOL_STAIRS = 1294

const val BLACK_WOOL_STAIRS = 1295

const val WHITE_WOOL_SLAB = 1296

const val ORANGE_WOOL_SLAB = 1297

const val MAGENTA_WOOL_SLAB = 1298

const val LIGHT_BLUE_WOOL_SLAB = 1299

const val YELLOW_WOOL_SLAB = 1300

const val LIME_WOOL_SLAB = 1301

const val PINK_WOOL_SLAB = 1302

const val GRAY_WOOL_SLAB = 1303

const val LIGHT_GRAY_WOOL_SLAB = 1304

const val CYAN_WOOL_SLAB = 1305

const val PURPLE_WOOL_SLAB = 1306

const val BLUE_WOOL_SLAB = 1307

const val BROWN_WOOL_SLAB = 1308

const val GREEN_WOOL_SLAB = 1309

const val RED_WOOL_SLAB = 1310

const val BLACK_WOOL_SLAB = 1311

const val POPLAR_SHELF = 1312

const val POPLAR_SIGN = 1313

const val POPLAR_WALL_SIGN = 1314

const val POPLAR_HANGING_SIGN = 1315

const val POPLAR_WALL_HANGING_SIGN = 1316

const val POPLAR_PRESSURE_PLATE = 1317

const val POPLAR_TRAPDOOR = 1318

const val SHELF_MUSHROOM = 1319

const val POTTED_POPLAR_SAPLING = 1320

const val POPLAR_BUTTON = 1321

const val POPLAR_STAIRS = 1322

const val POPLAR_SLAB = 1323

const val POPLAR_FENCE_GATE = 1324

const val POPLAR_FENCE = 1325

const val POPLAR_DOOR = 1326

/**
 * Concrete stairs start at 1327, which is WHITE_CONCRETE 340 + 987. Concrete slabs are stairs +
 * 16, starting at 1343.
 */
const val WHITE_CONCRETE_STAIRS = 1327

const val ORANGE_CONCRETE_STAIRS = 1328

const val MAGENTA_CONCRETE_STAIRS = 1329

const val LIGHT_BLUE_CONCRETE_STAIRS = 1330

const val YELLOW_CONCRETE_STAIRS = 1331

const val LIME_CONCRETE_STAIRS = 1332

const val PINK_CONCRETE_STAIRS = 1333

const val GRAY_CONCRETE_STAIRS = 1334

const val LIGHT_GRAY_CONCRETE_STAIRS = 1335

const val CYAN_CONCRETE_STAIRS = 1336

const val PURPLE_CONCRETE_STAIRS = 1337

const val BLUE_CONCRETE_STAIRS = 1338

const val BROWN_CONCRETE_STAIRS = 1339

const val GREEN_CONCRETE_STAIRS = 1340

const val RED_CONCRETE_STAIRS = 1341

const val BLACK_CONCRETE_STAIRS = 1342

const val WHITE_CONCRETE_SLAB = 1343

const val ORANGE_CONCRETE_SLAB = 1344

const val MAGENTA_CONCRETE_SLAB = 1345

const val LIGHT_BLUE_CONCRETE_SLAB = 1346

const val YELLOW_CONCRETE_SLAB = 1347

const val LIME_CONCRETE_SLAB = 1348

const val PINK_CONCRETE_SLAB = 1349

const val GRAY_CONCRETE_SLAB = 1350

const val LIGHT_GRAY_CONCRETE_SLAB = 1351

const val CYAN_CONCRETE_SLAB = 1352

const val PURPLE_CONCRETE_SLAB = 1353

const val BLUE_CONCRETE_SLAB = 1354

const val BROWN_CONCRETE_SLAB = 1355

const val GREEN_CONCRETE_SLAB = 1356

const val RED_CONCRETE_SLAB = 1357

/**
 * This is the highest id, 1358. A name appended after it keeps the run dense only if it takes
 * 1359, and any table sized from the last id must grow by one with it.
 */
const val BLACK_CONCRETE_SLAB = 1358
