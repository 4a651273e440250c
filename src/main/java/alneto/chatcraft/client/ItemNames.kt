/*
 * Builds, on the first read of database, a two-level table from numbers to display names, then
 * returns that same table on every later read. The outer SparseArray in items is keyed by a
 * numeric id. Each value is an inner SparseArray keyed by a variant number, mostly counting up
 * from 0. The exception is outer key 65535, whose inner table is a flat list keyed by index. All
 * filling happens inside the getter while it holds the lock on the ItemNames object, and
 * initialized, set after the last entry, makes later reads skip the build. A lookup takes the
 * outer id first, then the variant or index.
 */
package alneto.chatcraft.client

import alneto.chatcraft.compat.SparseArray

/**
 * Contains data names of minecraft items in their friendly human-readable form.
 */
object ItemNames {
    /**
     * Outer table: each key is a numeric id and each value is that id's own inner table of names.
     * It starts empty and is filled only inside the database getter. Because it is a private val,
     * the reference never changes, and the getter returns this same instance rather than a copy.
     * Keys are not contiguous: nothing is stored under 36, 253, 254, 451 or any id from 454 to
     * 2255. The highest key stored is 65535.
     */
    private val items = SparseArray<SparseArray<String>>(2042)

    /**
     * Guard for the one-time build. It is read and written only inside synchronized(this) in the
     * getter, so the lock already orders every access to it. It becomes true once, after the final
     * put, and nothing in this object ever resets it. While it is false, any read of database runs
     * the whole build; once it is true, reads only return the table.
     */
    @Volatile
    private var initialized = false

    /**
     * Each read takes the lock on the ItemNames object, checks initialized, runs the build if
     * needed and returns items. The first reader therefore pays for creating and filling every
     * inner table, and any other reader arriving meanwhile waits on the lock until that finishes.
     * Later reads still take the lock but do nothing beyond the flag check. No inner table exists
     * until the first read, because the build lives in the getter rather than in an initializer.
     */
    val database: SparseArray<SparseArray<String>>
        get() = synchronized(this) {
            // If any put throws partway through, the flag stays false and the exception leaves the
            // getter. The next read then runs the whole sequence again on the partly filled items,
            // repeating the puts for outer keys that were already stored the first time.
            if (!initialized) {
                // AIR
                var item = SparseArray<String>(1)
                // Every section follows one shape: point item at a new inner table, put the names
                // under their variant numbers, then store it in items under the outer id.
                // Reassigning item to a fresh SparseArray before each section matters because
                // items keeps a reference to the inner table it was given. Refilling one shared
                // instance would change the names already stored under earlier ids. The number
                // passed to each inner constructor equals the count of puts that follow it, for
                // example 1 here and 7 in the next section.
                item.put(0, "Air")
                // Outer id 0 gets a one-entry table, so only variant 0 resolves here. The inner
                // table is complete before it is stored. Since the whole build runs under the lock
                // and nothing is returned until the end, no reader can see a half-filled inner
                // table.
                items.put(0, item)

                // STONE
                item = SparseArray(7)
                // Variants 0 to 6 are filled in order with no gaps. A lookup of outer 1 with
                // variant 4 gives "Polished Diorite", while variant 7 or higher finds no entry.
                // The flat table under 65535 lists variants 1 to 6 of this section at indices 0 to
                // 5, one below their variant number, and no index there holds plain "Stone".
                item.put(0, "Stone")
                item.put(1, "Granite")
                item.put(2, "Polished Granite")
                item.put(3, "Diorite")
                item.put(4, "Polished Diorite")
                item.put(5, "Andesite")
                item.put(6, "Polished Andesite")
                items.put(1, item)

                // Grass Block
                item = SparseArray(1)
                // The same text "Grass" is also stored under outer 31, variant 1, so the name
                // alone does not tell which id it came from. Any search from text back to an id
                // will meet more than one match here, and the same happens for several other
                // repeated names further down.
                item.put(0, "Grass")
                items.put(2, item)

                // DIRT
                item = SparseArray(3)
                // Variants 1 and 2 reappear in the flat table as "Coarse Dirt" and "Podzol" at
                // indices 6 and 7, five above their variant number. Plain "Dirt" at variant 0 has
                // no flat index at all.
                item.put(0, "Dirt")
                item.put(1, "Coarse Dirt")
                item.put(2, "Podzol")
                items.put(3, item)

                // Cobblestone
                item = SparseArray(1)
                item.put(0, "Cobblestone")
                items.put(4, item)

                // Wood Planks
                item = SparseArray(6)
                // The six wood kinds take variants 0 to 5 in the order oak, spruce, birch, jungle,
                // acacia, dark oak. Saplings under 6 and both wooden slab tables under 125 and 126
                // use the same order, so one variant number names the same wood across all four
                // ids; variant 3, for example, is jungle in each. The flat table keeps this order,
                // with planks at 8 plus the variant, so "Jungle Planks" is at 11.
                item.put(0, "Oak Wood Plank")
                item.put(1, "Spruce Wood Plank")
                item.put(2, "Birch Wood Plank")
                item.put(3, "Jungle Wood Plank")
                item.put(4, "Acacia Wood Plank")
                item.put(5, "Dark Oak Wood Plank")
                items.put(5, item)

                // Sapling
                item = SparseArray(6)
                // Same wood order as the planks. The flat table holds these six at 14 plus the
                // variant, so variant 5, "Dark Oak Sapling", sits at index 19.
                item.put(0, "Oak Sapling")
                item.put(1, "Spruce Sapling")
                item.put(2, "Birch Sapling")
                item.put(3, "Jungle Sapling")
                item.put(4, "Acacia Sapling")
                item.put(5, "Dark Oak Sapling")
                items.put(6, item)

                // Bedrock
                item = SparseArray(1)
                item.put(0, "Bedrock")
                items.put(7, item)

                // Water (flowing and still)
                item = SparseArray(1)
                // Flowing and still water are two outer ids, 8 and 9, each with only variant 0,
                // rather than two variants under one id. Which of the two names a lookup returns
                // depends only on the outer id passed in.
                item.put(0, "Flowing Water")
                items.put(8, item)

                item = SparseArray(1)
                item.put(0, "Still Water")
                items.put(9, item)

                // Lava (flowing and still)
                item = SparseArray(1)
                // Lava repeats the water layout: 10 holds the flowing name and 11 the still one,
                // each reachable only through variant 0.
                item.put(0, "Flowing Lava")
                items.put(10, item)

                item = SparseArray(1)
                item.put(0, "Still Lava")
                items.put(11, item)

                // Sand
                item = SparseArray(2)
                // Two variants here. "Red Sand" at variant 1 moves to flat index 20, while plain
                // "Sand" at variant 0 has no flat index.
                item.put(0, "Sand")
                item.put(1, "Red Sand")
                items.put(12, item)

                // Gravel
                item = SparseArray(1)
                item.put(0, "Gravel")
                items.put(13, item)

                // Gold ore
                item = SparseArray(1)
                // From here on, many ids hold a single name under variant 0 only. For those, a
                // lookup with any nonzero variant finds nothing in the inner table even though the
                // outer id exists. A missing outer id and a missing variant are therefore two
                // separate cases for a caller to handle.
                item.put(0, "Gold Ore")
                items.put(14, item)

                // Iron ore
                item = SparseArray(1)
                item.put(0, "Iron Ore")
                items.put(15, item)

                // Coal ore
                item = SparseArray(1)
                item.put(0, "Coal Ore")
                items.put(16, item)

                // Wood
                item = SparseArray(4)
                // Only four wood kinds fit under 17, at variants 0 to 3 in the plank order; acacia
                // and dark oak are stored under 162 as variants 0 and 1. Variant 4 or 5 here finds
                // no entry. To reach dark oak wood, a caller has to switch to outer 162, where the
                // variant is the plank variant minus 4.
                item.put(0, "Oak Wood")
                item.put(1, "Spruce Wood")
                item.put(2, "Birch Wood")
                item.put(3, "Jungle Wood")
                items.put(17, item)

                // Leaves
                item = SparseArray(4)
                // Leaves split the same way as wood: oak to jungle under 18, acacia and dark oak
                // under 161. In the flat table all six sit together at indices 45 to 50, right
                // after the logs, stripped logs, stripped wood and wood blocks.
                item.put(0, "Oak Leaves")
                item.put(1, "Spruce Leaves")
                item.put(2, "Birch Leaves")
                item.put(3, "Jungle Leaves")
                items.put(18, item)

                // Sponge (dry and wet)
                item = SparseArray(2)
                // Only "Wet Sponge" has a flat index, 51; the dry sponge at variant 0 has none.
                item.put(0, "Sponge")
                item.put(1, "Wet Sponge")
                items.put(19, item)

                // Glass
                item = SparseArray(1)
                item.put(0, "Glass")
                items.put(20, item)

                // Lapis lazuli ore
                item = SparseArray(1)
                item.put(0, "Lapis Lazuli Ore")
                items.put(21, item)

                // Lapis lazuli block
                item = SparseArray(1)
                item.put(0, "Lapis Lazuli Block")
                items.put(22, item)

                // Dispenser
                item = SparseArray(1)
                item.put(0, "Dispenser")
                items.put(23, item)

                // Sandstone block
                item = SparseArray(3)
                // Variant 1 maps to flat index 52 with the same text. Variant 2's text, "Smooth
                // Sandstone", sits apart at flat index 106. Flat 53 holds "Cut Sandstone", which
                // has no variant in this table. Red sandstone under 179 repeats this three-variant
                // layout.
                item.put(0, "Sandstone")
                item.put(1, "Chiseled Sandstone")
                item.put(2, "Smooth Sandstone")
                items.put(24, item)

                // Note block
                item = SparseArray(1)
                item.put(0, "Note Block")
                items.put(25, item)

                // Bed
                item = SparseArray(1)
                // The text "Bed" is stored both here under 26 and under 355 further down, so the
                // two ids resolve to identical text. The flat table has no plain "Bed"; instead it
                // lists sixteen coloured beds from 329 to 344.
                item.put(0, "Bed")
                items.put(26, item)

                // Powered rail
                item = SparseArray(1)
                item.put(0, "Powered Rail")
                items.put(27, item)

                // Detector rail
                item = SparseArray(1)
                item.put(0, "Detector Rail")
                items.put(28, item)

                // Sticky piston
                item = SparseArray(1)
                item.put(0, "Sticky Piston")
                items.put(29, item)

                // Cobweb
                item = SparseArray(1)
                item.put(0, "Cobweb")
                items.put(30, item)

                // Tall grass (dead bush, tall grass and fern)
                item = SparseArray(3)
                // Variant 0 here reads "Dead Shrub" while outer 32 holds "Dead Bush", so these two
                // ids give different text. Variant 1, "Grass", duplicates outer 2, and variant 2,
                // "Fern", reappears at flat index 57.
                item.put(0, "Dead Shrub")
                item.put(1, "Grass")
                item.put(2, "Fern")
                items.put(31, item)

                // Dead bush
                item = SparseArray(1)
                item.put(0, "Dead Bush")
                items.put(32, item)

                // Piston
                item = SparseArray(1)
                item.put(0, "Piston")
                items.put(33, item)

                // Piston head
                item = SparseArray(1)
                item.put(0, "Piston Head")
                items.put(34, item)

                // Colored wool
                item = SparseArray(16)
                // Sixteen colours fill variants 0 to 15 in one fixed order: white first, red at
                // 14, black at 15. Stained glass (95), hardened clay (159), glass panes (160),
                // carpet (171), concrete (251) and powder (252) use the same numbering, so variant
                // 14 is red in each. Dyes under 351 run the other way, with dye variant = 15 −
                // wool variant; wool 14, "Red Wool", pairs with dye 1, "Rose Red". In the flat
                // table, wools sit at 61 plus the variant.
                item.put(0, "White Wool")
                item.put(1, "Orange Wool")
                item.put(2, "Magenta Wool")
                item.put(3, "Light Blue Wool")
                item.put(4, "Yellow Wool")
                item.put(5, "Lime Wool")
                item.put(6, "Pink Wool")
                item.put(7, "Gray Wool")
                item.put(8, "Light Gray Wool")
                item.put(9, "Cyan Wool")
                item.put(10, "Purple Wool")
                item.put(11, "Blue Wool")
                item.put(12, "Brown Wool")
                item.put(13, "Green Wool")
                item.put(14, "Red Wool")
                item.put(15, "Black Wool")
                items.put(35, item)

                // Yellow flower
                item = SparseArray(1)
                // The dandelion uses outer 37. No section stores anything under 36, so a lookup of
                // 36 finds no inner table at all.
                item.put(0, "Dandelion")
                items.put(37, item)

                // Red flower (Poppy and others)
                item = SparseArray(9)
                // Nine flowers fill variants 0 to 8. The flat table keeps their order at 78 plus
                // the variant, so "Oxeye Daisy" (variant 8) is index 86, with "Dandelion" from
                // outer 37 just before at 77.
                item.put(0, "Poppy")
                item.put(1, "Blue Orchid")
                item.put(2, "Allium")
                item.put(3, "Azure Bluet")
                item.put(4, "Red Tulip")
                item.put(5, "Orange Tulip")
                item.put(6, "White Tulip")
                item.put(7, "Pink Tulip")
                item.put(8, "Oxeye Daisy")
                items.put(38, item)

                // Brown mushroom
                item = SparseArray(1)
                item.put(0, "Brown Mushroom")
                items.put(39, item)

                // Red mushroom
                item = SparseArray(1)
                item.put(0, "Red Mushroom")
                items.put(40, item)

                // Gold block
                item = SparseArray(1)
                item.put(0, "Gold Block")
                items.put(41, item)

                // Iron block
                item = SparseArray(1)
                item.put(0, "Iron Block")
                items.put(42, item)

                // Double slab
                item = SparseArray(8)
                // Outer 43 and 44 are parallel: the same variant names the same material, and the
                // text here is the 44 text with "Double " in front. Variant 5, for example, gives
                // "Double Stone Brick Slab" here and "Stone Brick Slab" under 44.
                item.put(0, "Double Stone Slab")
                item.put(1, "Double Sandstone Slab")
                item.put(2, "Double Wooden Slab")
                item.put(3, "Double Cobblestone Slab")
                item.put(4, "Double Brick Slab")
                item.put(5, "Double Stone Brick Slab")
                item.put(6, "Double Nether Brick Slab")
                item.put(7, "Double Quartz Slab")
                items.put(43, item)

                // Slab
                item = SparseArray(8)
                // In the flat table, variants 1 and 3 to 7 of this section sit at 92 plus the
                // variant with the same text; variant 6, "Nether Brick Slab", is at 98. Variant 2
                // lines up with 94, which reads "Petrified Oak Slab". Variant 0 has no match,
                // because 92 holds "Dark Oak Slab". "Smooth Stone Slab" is far away at 448.
                item.put(0, "Stone Slab")
                item.put(1, "Sandstone Slab")
                item.put(2, "Wooden Slab")
                item.put(3, "Cobblestone Slab")
                item.put(4, "Brick Slab")
                item.put(5, "Stone Brick Slab")
                item.put(6, "Nether Brick Slab")
                item.put(7, "Quartz Slab")
                items.put(44, item)

                // Bricks
                item = SparseArray(1)
                // The block text is "Bricks", while the item stored under 336 reads "Brick", so
                // the two differ only by the final letter.
                item.put(0, "Bricks")
                items.put(45, item)

                // TNT
                item = SparseArray(1)
                item.put(0, "TNT")
                items.put(46, item)

                // Bookshelf
                item = SparseArray(1)
                item.put(0, "Bookshelf")
                items.put(47, item)

                // Moss stone
                item = SparseArray(1)
                item.put(0, "Moss Stone")
                items.put(48, item)

                // Obsidian
                item = SparseArray(1)
                item.put(0, "Obsidian")
                items.put(49, item)

                // Torch
                item = SparseArray(1)
                item.put(0, "Torch")
                items.put(50, item)

                // Fire
                item = SparseArray(1)
                item.put(0, "Fire")
                items.put(51, item)

                // Mob spawner
                item = SparseArray(1)
                // The stored text is "Monster Spawner", but the flat table names the same thing
                // "Spawner" at index 109, so the two layouts do not share this string.
                item.put(0, "Monster Spawner")
                items.put(52, item)

                // Oak wood stairs
                item = SparseArray(1)
                item.put(0, "Oak Wood Stairs")
                items.put(53, item)

                // Chest
                item = SparseArray(1)
                item.put(0, "Chest")
                items.put(54, item)

                // Redstone wire
                item = SparseArray(1)
                item.put(0, "Redstone Wire")
                items.put(55, item)

                // Diamond ore
                item = SparseArray(1)
                item.put(0, "Diamond Ore")
                items.put(56, item)

                // Diamond block
                item = SparseArray(1)
                item.put(0, "Diamond Block")
                items.put(57, item)

                // Workbench
                item = SparseArray(1)
                // Callers receive the stored text "Crafting Table", not the word in the section
                // label above; what a lookup returns is always the string in the put call.
                item.put(0, "Crafting Table")
                items.put(58, item)

                // Crops
                item = SparseArray(1)
                item.put(0, "Wheat Crops")
                items.put(59, item)

                // Farmland
                item = SparseArray(1)
                item.put(0, "Farmland")
                items.put(60, item)

                // Furnace
                item = SparseArray(1)
                item.put(0, "Furnace")
                items.put(61, item)

                // Burning furnace
                item = SparseArray(1)
                // The lit furnace is its own outer id, 62, next to 61. This follows the
                // one-id-per-state layout also used for water, lava, redstone ore, redstone
                // torches, repeaters, lamps and comparators.
                item.put(0, "Burning Furnace")
                items.put(62, item)

                // Sign block
                item = SparseArray(1)
                // Standing and wall-mounted sign blocks are outer 63 and 68, each with one name.
                // The placeable item is a third id, 323, reading just "Sign". The flat table
                // instead has one sign per wood kind, starting with "Oak Sign" at 492.
                item.put(0, "Standing Sign Block")
                items.put(63, item)

                // Wooden Door Block
                item = SparseArray(1)
                // Door blocks carry the suffix " Block", here under 64 and for iron under 71. That
                // suffix separates them from the matching door items at 324 and 330, which read
                // "Oak Door" and "Iron Door".
                item.put(0, "Oak Door Block")
                items.put(64, item)

                // Ladder
                item = SparseArray(1)
                item.put(0, "Ladder")
                items.put(65, item)

                // Rail
                item = SparseArray(1)
                item.put(0, "Rail")
                items.put(66, item)

                // Cobblestone Stairs
                item = SparseArray(1)
                item.put(0, "Cobblestone Stairs")
                items.put(67, item)

                // Wall sign block
                item = SparseArray(1)
                item.put(0, "Wall-mounted Sign Block")
                items.put(68, item)

                // Lever
                item = SparseArray(1)
                item.put(0, "Lever")
                items.put(69, item)

                // Stone pressure plate
                item = SparseArray(1)
                item.put(0, "Stone Pressure Plate")
                items.put(70, item)

                // Iron Door
                item = SparseArray(1)
                item.put(0, "Iron Door Block")
                items.put(71, item)

                // Wooden pressure plate
                item = SparseArray(1)
                item.put(0, "Wooden Pressure Plate")
                items.put(72, item)

                // Redstone ore (inactive and glowing)
                item = SparseArray(1)
                // Idle and glowing ore are outer 73 and 74, each with variant 0 only. The flat
                // table has no index reading "Redstone Ore"; the only related text there is
                // "Deepslate Redstone Ore" at 646.
                item.put(0, "Redstone Ore")
                items.put(73, item)

                item = SparseArray(1)
                item.put(0, "Glowing Redstone Ore")
                items.put(74, item)

                // Redstone torch (inactive and active)
                item = SparseArray(1)
                // The torch states also take two ids, 75 for off and 76 for on. The state is
                // written into the text in parentheses, so the two names differ only in that
                // suffix.
                item.put(0, "Redstone Torch (off)")
                items.put(75, item)

                item = SparseArray(1)
                item.put(0, "Redstone Torch (on)")
                items.put(76, item)

                // Stone button
                item = SparseArray(1)
                item.put(0, "Stone Button")
                items.put(77, item)

                // Snow
                item = SparseArray(1)
                item.put(0, "Snow")
                items.put(78, item)

                // Ice
                item = SparseArray(1)
                item.put(0, "Ice")
                items.put(79, item)

                // Snow Block
                item = SparseArray(1)
                item.put(0, "Snow Block")
                items.put(80, item)

                // Cactus
                item = SparseArray(1)
                item.put(0, "Cactus")
                items.put(81, item)

                // Clay
                item = SparseArray(1)
                item.put(0, "Clay")
                items.put(82, item)

                // Sugar cane
                item = SparseArray(1)
                // "Sugar Canes" is stored here and again under 338, while the flat table spells it
                // "Sugar Cane" at 304. Matching by this exact text finds both numbered ids but not
                // the flat index.
                item.put(0, "Sugar Canes")
                items.put(83, item)

                // Jukebox
                item = SparseArray(1)
                item.put(0, "Jukebox")
                items.put(84, item)

                // Fence
                item = SparseArray(1)
                // Only the oak fence is in this part of the outer table; the other old wood fences
                // come much later, at 188 to 192. The flat table likewise has "Oak Fence" at 117
                // but no spruce, birch, jungle, acacia or dark oak fence.
                item.put(0, "Oak Fence")
                items.put(85, item)

                // Pumpkin
                item = SparseArray(1)
                item.put(0, "Pumpkin")
                items.put(86, item)

                // Netherrack
                item = SparseArray(1)
                item.put(0, "Netherrack")
                items.put(87, item)

                // Soul sand
                item = SparseArray(1)
                item.put(0, "Soul Sand")
                items.put(88, item)

                // Glowstone
                item = SparseArray(1)
                item.put(0, "Glowstone")
                items.put(89, item)

                // Nether portal
                item = SparseArray(1)
                item.put(0, "Nether Portal")
                items.put(90, item)

                // Jack-o-lantern
                item = SparseArray(1)
                // The text "Jack o'Lantern" is identical in the flat table at 119, right after
                // "Carved Pumpkin" at 118.
                item.put(0, "Jack o'Lantern")
                items.put(91, item)

                // Cake block
                item = SparseArray(1)
                item.put(0, "Cake Block")
                items.put(92, item)

                // Redstone repeater block (inactive and active)
                item = SparseArray(1)
                // Repeater blocks are 93 (off) and 94 (on). The carried repeater is a separate id,
                // 356, with the text "Redstone Repeater" and no state suffix.
                item.put(0, "Redstone Repeater Block (off)")
                items.put(93, item)

                item = SparseArray(1)
                item.put(0, "Redstone Repeater Block (on)")
                items.put(94, item)

                // Stained glass
                item = SparseArray(16)
                // Same colour numbering as wool. In the flat table these sit at 192 plus the
                // variant, so red (variant 14) is index 206.
                item.put(0, "White Stained Glass")
                item.put(1, "Orange Stained Glass")
                item.put(2, "Magenta Stained Glass")
                item.put(3, "Light Blue Stained Glass")
                item.put(4, "Yellow Stained Glass")
                item.put(5, "Lime Stained Glass")
                item.put(6, "Pink Stained Glass")
                item.put(7, "Gray Stained Glass")
                item.put(8, "Light Gray Stained Glass")
                item.put(9, "Cyan Stained Glass")
                item.put(10, "Purple Stained Glass")
                item.put(11, "Blue Stained Glass")
                item.put(12, "Brown Stained Glass")
                item.put(13, "Green Stained Glass")
                item.put(14, "Red Stained Glass")
                item.put(15, "Black Stained Glass")
                items.put(95, item)

                // Trapdoor
                item = SparseArray(1)
                // There is one wooden trapdoor name under 96. The flat table splits it into six
                // wood kinds at 120 plus the plank variant, with "Oak Trapdoor" at 120 and "Dark
                // Oak Trapdoor" at 125.
                item.put(0, "Wooden Trapdoor")
                items.put(96, item)

                // Stone Monster Egg
                item = SparseArray(6)
                // The flat table calls these six "Infested ..." instead of "... Monster Egg", but
                // keeps their order at 126 plus the variant. Variant 3, for example, is index 129,
                // "Infested Mossy Stone Bricks".
                item.put(0, "Stone Monster Egg")
                item.put(1, "Cobblestone Monster Egg")
                item.put(2, "Stone Brick Monster Egg")
                item.put(3, "Mossy Stone Brick Monster Egg")
                item.put(4, "Cracked Stone Brick Monster Egg")
                item.put(5, "Chiseled Stone Brick Monster Egg")
                items.put(97, item)

                // Stone Brick
                item = SparseArray(4)
                // The same four names appear in the same order at flat 132 plus the variant. Their
                // infested forms sit just before, at 128 plus the variant, so "Cracked Stone
                // Bricks" (variant 2) pairs with 134 and with infested 130.
                item.put(0, "Stone Bricks")
                item.put(1, "Mossy Stone Bricks")
                item.put(2, "Cracked Stone Bricks")
                item.put(3, "Chiseled Stone Bricks")
                items.put(98, item)

                // Huge brown mushroom
                item = SparseArray(1)
                item.put(0, "Brown Mushroom Block")
                items.put(99, item)

                // Huge red mushroom
                item = SparseArray(1)
                item.put(0, "Red Mushroom Block")
                items.put(100, item)

                // Iron Bars
                item = SparseArray(1)
                item.put(0, "Iron Bars")
                items.put(101, item)

                // Glass pane
                item = SparseArray(1)
                item.put(0, "Glass Pane")
                items.put(102, item)

                // Melon
                item = SparseArray(1)
                // "Melon Block" here, "Melon" under 360 and "Melon Slice" at flat index 345 are
                // three distinct strings, and none of them equals another.
                item.put(0, "Melon Block")
                items.put(103, item)

                // Pumpkin stem
                item = SparseArray(1)
                item.put(0, "Pumpkin Stem")
                items.put(104, item)

                // Melon stem
                item = SparseArray(1)
                item.put(0, "Melon Stem")
                items.put(105, item)

                // Vines
                item = SparseArray(1)
                item.put(0, "Vines")
                items.put(106, item)

                // Fence gate
                item = SparseArray(1)
                // Only the oak fence gate is here. The spruce, birch, jungle, dark oak and acacia
                // gates follow much later, at 183 to 187.
                item.put(0, "Oak Fence Gate")
                items.put(107, item)

                // Brick stairs
                item = SparseArray(1)
                item.put(0, "Brick Stairs")
                items.put(108, item)

                // Stone brick stairs
                item = SparseArray(1)
                item.put(0, "Stone Brick Stairs")
                items.put(109, item)

                // Mycelium
                item = SparseArray(1)
                item.put(0, "Mycelium")
                items.put(110, item)

                // Lily pad
                item = SparseArray(1)
                item.put(0, "Lily Pad")
                items.put(111, item)

                // Nether brick
                item = SparseArray(1)
                item.put(0, "Nether Brick")
                items.put(112, item)

                // Nether brick fence
                item = SparseArray(1)
                item.put(0, "Nether Brick Fence")
                items.put(113, item)

                // Nether brick stairs
                item = SparseArray(1)
                item.put(0, "Nether Brick Stairs")
                items.put(114, item)

                // Nether wart
                item = SparseArray(1)
                item.put(0, "Nether Wart")
                items.put(115, item)

                // Enchantment table
                item = SparseArray(1)
                item.put(0, "Enchantment Table")
                items.put(116, item)

                // Brewing stand
                item = SparseArray(1)
                item.put(0, "Brewing Stand")
                items.put(117, item)

                // Cauldron
                item = SparseArray(1)
                item.put(0, "Cauldron")
                items.put(118, item)

                // End portal
                item = SparseArray(1)
                item.put(0, "End Portal")
                items.put(119, item)

                // End portal frame
                item = SparseArray(1)
                item.put(0, "End Portal Frame")
                items.put(120, item)

                // End stone
                item = SparseArray(1)
                item.put(0, "End Stone")
                items.put(121, item)

                // Dragon egg
                item = SparseArray(1)
                item.put(0, "Dragon Egg")
                items.put(122, item)

                // Redstone lamp (inactive and active)
                item = SparseArray(1)
                // Lamp states take ids 123 and 124 and say "(inactive)" and "(active)" instead of
                // "(off)" and "(on)". Comparators at 149 and 150 use the lamp wording, while
                // repeaters use the torch wording.
                item.put(0, "Redstone Lamp (inactive)")
                items.put(123, item)

                item = SparseArray(1)
                item.put(0, "Redstone Lamp (active)")
                items.put(124, item)

                // Double wooden slab
                item = SparseArray(6)
                // Six wood kinds in plank order, each prefixed "Double". Outer 126 below holds the
                // single-slab names under the same variants.
                item.put(0, "Double Oak Wood Slab")
                item.put(1, "Double Spruce Wood Slab")
                item.put(2, "Double Birch Wood Slab")
                item.put(3, "Double Jungle Wood Slab")
                item.put(4, "Double Acacia Wood Slab")
                item.put(5, "Double Dark Oak Wood Slab")
                items.put(125, item)

                // Wooden slab
                item = SparseArray(6)
                // The flat table keeps these six in order at 87 plus the variant, with shorter
                // text: "Oak Slab" stands for "Oak Wood Slab", and so on. Variant 4, "Acacia Wood
                // Slab", therefore pairs with index 91, "Acacia Slab".
                item.put(0, "Oak Wood Slab")
                item.put(1, "Spruce Wood Slab")
                item.put(2, "Birch Wood Slab")
                item.put(3, "Jungle Wood Slab")
                item.put(4, "Acacia Wood Slab")
                item.put(5, "Dark Oak Wood Slab")
                items.put(126, item)

                // Cocoa plant
                item = SparseArray(1)
                item.put(0, "Cocoa")
                items.put(127, item)

                // Sandstone stairs
                item = SparseArray(1)
                item.put(0, "Sandstone Stairs")
                items.put(128, item)

                // Emerald ore
                item = SparseArray(1)
                item.put(0, "Emerald Ore")
                items.put(129, item)

                // Ender chest
                item = SparseArray(1)
                item.put(0, "Ender Chest")
                items.put(130, item)

                // Tripwire hook
                item = SparseArray(1)
                item.put(0, "Tripwire Hook")
                items.put(131, item)

                // Tripwire
                item = SparseArray(1)
                item.put(0, "Tripwire")
                items.put(132, item)

                // Emerald block
                item = SparseArray(1)
                item.put(0, "Emerald Block")
                items.put(133, item)

                // Spruce wood stairs
                item = SparseArray(1)
                item.put(0, "Spruce Wood Stairs")
                items.put(134, item)

                // Birch wood stairs
                item = SparseArray(1)
                item.put(0, "Birch Wood Stairs")
                items.put(135, item)

                // Jungle wood stairs
                item = SparseArray(1)
                item.put(0, "Jungle Wood Stairs")
                items.put(136, item)

                // Command Block
                item = SparseArray(1)
                item.put(0, "Command Block")
                items.put(137, item)

                // Beacon block
                item = SparseArray(1)
                item.put(0, "Beacon")
                items.put(138, item)

                // Wall
                item = SparseArray(2)
                // Variant 1, "Mossy Cobblestone Wall", has flat index 141. Variant 0 has no flat
                // entry. The flat run of other stone walls begins at 451.
                item.put(0, "Cobblestone Wall")
                item.put(1, "Mossy Cobblestone Wall")
                items.put(139, item)

                // Flower pot
                item = SparseArray(1)
                item.put(0, "Flower Pot")
                items.put(140, item)

                // Carrot plant
                item = SparseArray(1)
                item.put(0, "Carrots")
                items.put(141, item)

                // Potato plant
                item = SparseArray(1)
                item.put(0, "Potatoes")
                items.put(142, item)

                // Wooden button
                item = SparseArray(1)
                item.put(0, "Wooden Button")
                items.put(143, item)

                // Skull block
                item = SparseArray(1)
                // There is a single head block name under 144, while the held heads under 397 have
                // six variants. Only a lookup through 397 distinguishes which head is meant.
                item.put(0, "Mob Head")
                items.put(144, item)

                // Anvil
                item = SparseArray(1)
                item.put(0, "Anvil")
                items.put(145, item)

                // Trapped chest
                item = SparseArray(1)
                item.put(0, "Trapped Chest")
                items.put(146, item)

                // Light pressure plate
                item = SparseArray(1)
                // Light and heavy plates are separate ids, 147 and 148, and the weight is written
                // in parentheses.
                item.put(0, "Weighted Pressure Plate (light)")
                items.put(147, item)

                // Heavy pressure plate
                item = SparseArray(1)
                item.put(0, "Weighted Pressure Plate (heavy)")
                items.put(148, item)

                // Redstone comparator block (inactive and active)
                item = SparseArray(1)
                // Comparator block states are 149 and 150. The item at 404 reads "Redstone
                // Comparator" with no state.
                item.put(0, "Redstone Comparator (inactive)")
                items.put(149, item)

                item = SparseArray(1)
                item.put(0, "Redstone Comparator (active)")
                items.put(150, item)

                // Daylight detector
                item = SparseArray(1)
                item.put(0, "Daylight Sensor")
                items.put(151, item)

                // Redstone Block
                item = SparseArray(1)
                item.put(0, "Redstone Block")
                items.put(152, item)

                // Nether Quartz Ore
                item = SparseArray(1)
                item.put(0, "Nether Quartz Ore")
                items.put(153, item)

                // Hopper
                item = SparseArray(1)
                item.put(0, "Hopper")
                items.put(154, item)

                // Quartz block
                item = SparseArray(3)
                // Variant 1 matches flat 151, "Chiseled Quartz Block". Variant 2 corresponds to
                // flat 152, whose text is "Quartz Pillar" rather than "Pillar Quartz Block"; index
                // 150 in between is "Nether Quartz Ore".
                item.put(0, "Quartz Block")
                item.put(1, "Chiseled Quartz Block")
                item.put(2, "Pillar Quartz Block")
                items.put(155, item)

                // Quartz stairs
                item = SparseArray(1)
                item.put(0, "Quartz Stairs")
                items.put(156, item)

                // Activator rail
                item = SparseArray(1)
                item.put(0, "Activator Rail")
                items.put(157, item)

                // Dropper
                item = SparseArray(1)
                item.put(0, "Dropper")
                items.put(158, item)

                // Stained clay
                item = SparseArray(16)
                // Coloured hardened clay uses wool numbering. The flat table renames these "...
                // Terracotta" at 153 plus the variant, so variant 14 is index 167, "Red
                // Terracotta". The plain form under 172 becomes "Terracotta" at 185.
                item.put(0, "White Hardened Clay")
                item.put(1, "Orange Hardened Clay")
                item.put(2, "Magenta Hardened Clay")
                item.put(3, "Light Blue Hardened Clay")
                item.put(4, "Yellow Hardened Clay")
                item.put(5, "Lime Hardened Clay")
                item.put(6, "Pink Hardened Clay")
                item.put(7, "Gray Hardened Clay")
                item.put(8, "Light Gray Hardened Clay")
                item.put(9, "Cyan Hardened Clay")
                item.put(10, "Purple Hardened Clay")
                item.put(11, "Blue Hardened Clay")
                item.put(12, "Brown Hardened Clay")
                item.put(13, "Green Hardened Clay")
                item.put(14, "Red Hardened Clay")
                item.put(15, "Black Hardened Clay")
                items.put(159, item)

                // Stained glass pane
                item = SparseArray(16)
                // Panes follow wool numbering, and their flat index is 208 plus the variant, so
                // red is 222.
                item.put(0, "White Stained Glass Pane")
                item.put(1, "Orange Stained Glass Pane")
                item.put(2, "Magenta Stained Glass Pane")
                item.put(3, "Light Blue Stained Glass Pane")
                item.put(4, "Yellow Stained Glass Pane")
                item.put(5, "Lime Stained Glass Pane")
                item.put(6, "Pink Stained Glass Pane")
                item.put(7, "Gray Stained Glass Pane")
                item.put(8, "Light Gray Stained Glass Pane")
                item.put(9, "Cyan Stained Glass Pane")
                item.put(10, "Purple Stained Glass Pane")
                item.put(11, "Blue Stained Glass Pane")
                item.put(12, "Brown Stained Glass Pane")
                item.put(13, "Green Stained Glass Pane")
                item.put(14, "Red Stained Glass Pane")
                item.put(15, "Black Stained Glass Pane")
                items.put(160, item)

                // Leaves/Wood 2
                item = SparseArray(2)
                // Acacia and dark oak take variants 0 and 1 here and under 162 below, which is the
                // plank variant minus 4. The same pair sits at variants 4 and 5 under 5, 6, 125
                // and 126.
                item.put(0, "Acacia Leaves")
                item.put(1, "Dark Oak Leaves")
                items.put(161, item)

                item = SparseArray(2)
                item.put(0, "Acacia Wood")
                item.put(1, "Dark Oak Wood")
                items.put(162, item)

                // Stairs
                item = SparseArray(1)
                // Each wooden stair is its own id: oak 53, spruce 134, birch 135, jungle 136,
                // acacia 163, dark oak 164. None of them uses variants, so the wood is chosen only
                // by the outer id.
                item.put(0, "Acacia Wood Stairs")
                items.put(163, item)

                item = SparseArray(1)
                item.put(0, "Dark Oak Wood Stairs")
                items.put(164, item)

                // Slime Block
                item = SparseArray(1)
                item.put(0, "Slime Block")
                items.put(165, item)

                // Barrier
                item = SparseArray(1)
                item.put(0, "Barrier")
                items.put(166, item)

                // Iron Trapdoor
                item = SparseArray(1)
                item.put(0, "Iron Trapdoor")
                items.put(167, item)

                // Prismarine
                item = SparseArray(3)
                item.put(0, "Prismarine")
                item.put(1, "Prismarine Bricks")
                item.put(2, "Dark Prismarine")
                items.put(168, item)

                // Sea Lantern
                item = SparseArray(1)
                item.put(0, "Sea Lantern")
                items.put(169, item)

                // Hay Block
                item = SparseArray(1)
                item.put(0, "Hay Bale")
                items.put(170, item)

                // Carpet
                item = SparseArray(16)
                // Carpets follow wool numbering, with flat index 169 plus the variant, so red is
                // 183.
                item.put(0, "White Carpet")
                item.put(1, "Orange Carpet")
                item.put(2, "Magenta Carpet")
                item.put(3, "Light Blue Carpet")
                item.put(4, "Yellow Carpet")
                item.put(5, "Lime Carpet")
                item.put(6, "Pink Carpet")
                item.put(7, "Gray Carpet")
                item.put(8, "Light Gray Carpet")
                item.put(9, "Cyan Carpet")
                item.put(10, "Purple Carpet")
                item.put(11, "Blue Carpet")
                item.put(12, "Brown Carpet")
                item.put(13, "Green Carpet")
                item.put(14, "Red Carpet")
                item.put(15, "Black Carpet")
                items.put(171, item)

                // Hardened Clay | TERRACOTTA
                item = SparseArray(1)
                // Plain hardened clay sits under its own id, 172, apart from the sixteen coloured
                // ones under 159.
                item.put(0, "Hardened Clay")
                items.put(172, item)

                // Block of Coal
                item = SparseArray(1)
                item.put(0, "Block of Coal")
                items.put(173, item)

                // Packed Ice
                item = SparseArray(1)
                item.put(0, "Packed Ice")
                items.put(174, item)

                // Sunflower
                item = SparseArray(6)
                // Six tall plants fill variants 0 to 5. The flat table (186 to 191) keeps
                // Sunflower and Lilac first, then lists Rose Bush, Peony, Tall Grass, Large Fern.
                // Only variants 0 and 1 land at 186 plus the variant. Variant 2, "Double
                // Tallgrass", corresponds to "Tall Grass" at 190, and variant 4, "Rose Bush", to
                // 188.
                item.put(0, "Sunflower")
                item.put(1, "Lilac")
                item.put(2, "Double Tallgrass")
                item.put(3, "Large Fern")
                item.put(4, "Rose Bush")
                item.put(5, "Peony")
                items.put(175, item)

                // Banner
                item = SparseArray(1)
                // Standing and wall banners are ids 176 and 177, and the held banner is 425 with
                // the text "Banner". The flat table instead lists sixteen coloured banners at 407
                // plus the wool variant.
                item.put(0, "Free-standing Banner")
                items.put(176, item)

                item = SparseArray(1)
                item.put(0, "Wall-mounted Banner")
                items.put(177, item)

                // Inverted Daylight Sensor
                item = SparseArray(1)
                item.put(0, "Inverted Daylight Sensor")
                items.put(178, item)

                // Red Sandstone
                item = SparseArray(3)
                // Same three-variant layout as sandstone under 24. In the flat table, 229
                // "Chiseled Red Sandstone", 230 "Cut Red Sandstone" and 105 "Smooth Red Sandstone"
                // carry the related texts.
                item.put(0, "Red Sandstone")
                item.put(1, "Chiseled Red Sandstone")
                item.put(2, "Smooth Red Sandstone")
                items.put(179, item)

                // Red Sandstone Stairs
                item = SparseArray(1)
                item.put(0, "Red Sandstone Stairs")
                items.put(180, item)

                // Double stone slab 2
                item = SparseArray(1)
                // The red sandstone double slab (181) and slab (182) each hold one name at variant
                // 0, unlike the eight-variant stone slab tables under 43 and 44.
                item.put(0, "Double Red Sandstone Slab")
                items.put(181, item)

                // Stone Slab 2
                item = SparseArray(1)
                item.put(0, "Red Sandstone Slab")
                items.put(182, item)

                // Spruce Fence Gate
                item = SparseArray(1)
                // Gates 183 to 187 run spruce, birch, jungle, dark oak, acacia, which puts dark
                // oak before acacia, the reverse of plank variants 4 and 5. The rule 182 plus
                // plank variant works for spruce, birch and jungle, but for acacia (variant 4) it
                // gives 186, the dark oak gate.
                item.put(0, "Spruce Fence Gate")
                items.put(183, item)

                // Birch Fence Gate
                item = SparseArray(1)
                item.put(0, "Birch Fence Gate")
                items.put(184, item)

                // Jungle Fence Gate
                item = SparseArray(1)
                item.put(0, "Jungle Fence Gate")
                items.put(185, item)

                // Dark Oak Fence Gate
                item = SparseArray(1)
                item.put(0, "Dark Oak Fence Gate")
                items.put(186, item)

                // Acacia Fence Gate
                item = SparseArray(1)
                item.put(0, "Acacia Fence Gate")
                items.put(187, item)

                // Spruce Fence
                item = SparseArray(1)
                // Fences 188 to 192 use the same spruce, birch, jungle, dark oak, acacia order as
                // the gates, so for each wood the fence id is the gate id plus 5.
                item.put(0, "Spruce Fence")
                items.put(188, item)

                // Birch Fence
                item = SparseArray(1)
                item.put(0, "Birch Fence")
                items.put(189, item)

                // Jungle Fence
                item = SparseArray(1)
                item.put(0, "Jungle Fence")
                items.put(190, item)

                // Dark Oak Fence
                item = SparseArray(1)
                item.put(0, "Dark Oak Fence")
                items.put(191, item)

                // Acacia Fence
                item = SparseArray(1)
                item.put(0, "Acacia Fence")
                items.put(192, item)

                // Spruce Door
                item = SparseArray(1)
                // Door blocks 193 to 197 run spruce, birch, jungle, acacia, dark oak. That is the
                // plank order, not the gate order above, so door block id = 192 + plank variant.
                // The door items at 427 to 431 keep this order, and item id = block id + 234.
                item.put(0, "Spruce Door Block")
                items.put(193, item)

                // Birch Door
                item = SparseArray(1)
                item.put(0, "Birch Door Block")
                items.put(194, item)

                // Jungle Door
                item = SparseArray(1)
                item.put(0, "Jungle Door Block")
                items.put(195, item)

                // Acacia Door
                item = SparseArray(1)
                item.put(0, "Acacia Door Block")
                items.put(196, item)

                // Dark Oak Door
                item = SparseArray(1)
                item.put(0, "Dark Oak Door Block")
                items.put(197, item)

                // End Rod
                item = SparseArray(1)
                item.put(0, "End Rod")
                items.put(198, item)

                // Chorus Plant
                item = SparseArray(1)
                item.put(0, "Chorus Plant")
                items.put(199, item)

                // Chorus Flower
                item = SparseArray(1)
                item.put(0, "Chorus Flower")
                items.put(200, item)

                // Purpur Block
                item = SparseArray(1)
                item.put(0, "Purpur Block")
                items.put(201, item)

                // Purpur Pillar
                item = SparseArray(1)
                item.put(0, "Purpur Pillar")
                items.put(202, item)

                // Purpur Stairs
                item = SparseArray(1)
                item.put(0, "Purpur Stairs")
                items.put(203, item)

                // Purpur Double Slab
                item = SparseArray(1)
                item.put(0, "Purpur Double Slab")
                items.put(204, item)

                // Purpur Slab
                item = SparseArray(1)
                item.put(0, "Purpur Slab")
                items.put(205, item)

                // End Stone Bricks
                item = SparseArray(1)
                item.put(0, "End Stone Bricks")
                items.put(206, item)

                // Beetroot Block
                item = SparseArray(1)
                item.put(0, "Beetroot Block")
                items.put(207, item)

                // Grass Path
                item = SparseArray(1)
                item.put(0, "Grass Path")
                items.put(208, item)

                // End Gateway
                item = SparseArray(1)
                item.put(0, "End Gateway")
                items.put(209, item)

                // Repeating Command Block
                item = SparseArray(1)
                item.put(0, "Repeating Command Block")
                items.put(210, item)

                // Chain Command Block
                item = SparseArray(1)
                item.put(0, "Chain Command Block")
                items.put(211, item)

                // Frosted ice
                item = SparseArray(1)
                item.put(0, "Frosted Ice")
                items.put(212, item)

                // Magma Block
                item = SparseArray(1)
                item.put(0, "Magma Block")
                items.put(213, item)

                // Nether Wart Block
                item = SparseArray(1)
                item.put(0, "Nether Wart Block")
                items.put(214, item)

                // Red Nether Brick
                item = SparseArray(1)
                item.put(0, "Red Nether Brick")
                items.put(215, item)

                // Bone Block
                item = SparseArray(1)
                item.put(0, "Bone Block")
                items.put(216, item)

                // Structure Void
                item = SparseArray(1)
                item.put(0, "Structure Void")
                items.put(217, item)

                // Observer
                item = SparseArray(1)
                item.put(0, "Observer")
                items.put(218, item)

                // White Shulker Box
                item = SparseArray(1)
                // Each shulker box colour is its own outer id holding only variant 0, unlike wool,
                // where the colour is the variant. The ids still follow wool numbering: box id =
                // 219 + wool variant, so red (14) is 233.
                item.put(0, "White Shulker Box")
                items.put(219, item)

                // Orange Shulker Box
                item = SparseArray(1)
                item.put(0, "Orange Shulker Box")
                items.put(220, item)

                // Magenta Shulker Box
                item = SparseArray(1)
                item.put(0, "Magenta Shulker Box")
                items.put(221, item)

                // Light Blue Shulker Box
                item = SparseArray(1)
                item.put(0, "Light Blue Shulker Box")
                items.put(222, item)

                // Yellow Shulker Box
                item = SparseArray(1)
                item.put(0, "Yellow Shulker Box")
                items.put(223, item)

                // Lime Shulker Box
                item = SparseArray(1)
                item.put(0, "Lime Shulker Box")
                items.put(224, item)

                // Pink Shulker Box
                item = SparseArray(1)
                item.put(0, "Pink Shulker Box")
                items.put(225, item)

                // Gray Shulker Box
                item = SparseArray(1)
                item.put(0, "Gray Shulker Box")
                items.put(226, item)

                // Light Gray Shulker Box
                item = SparseArray(1)
                item.put(0, "Light Gray Shulker Box")
                items.put(227, item)

                // Cyan Shulker Box
                item = SparseArray(1)
                item.put(0, "Cyan Shulker Box")
                items.put(228, item)

                // Purple Shulker Box
                item = SparseArray(1)
                item.put(0, "Purple Shulker Box")
                items.put(229, item)

                // Blue Shulker Box
                item = SparseArray(1)
                item.put(0, "Blue Shulker Box")
                items.put(230, item)

                // Brown Shulker Box
                item = SparseArray(1)
                item.put(0, "Brown Shulker Box")
                items.put(231, item)

                // Green Shulker Box
                item = SparseArray(1)
                item.put(0, "Green Shulker Box")
                items.put(232, item)

                // Red Shulker Box
                item = SparseArray(1)
                item.put(0, "Red Shulker Box")
                items.put(233, item)

                // Black Shulker Box
                item = SparseArray(1)
                item.put(0, "Black Shulker Box")
                items.put(234, item)

                // White Glazed Terracotta
                item = SparseArray(1)
                // Glazed terracotta uses the same scheme starting at 235: id = 235 + wool variant,
                // so red is 249 and black 250.
                item.put(0, "White Glazed Terracotta")
                items.put(235, item)

                // Orange Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Orange Glazed Terracotta")
                items.put(236, item)

                // Magenta Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Magenta Glazed Terracotta")
                items.put(237, item)

                // Light Blue Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Light Blue Glazed Terracotta")
                items.put(238, item)

                // Yellow Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Yellow Glazed Terracotta")
                items.put(239, item)

                // Lime Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Lime Glazed Terracotta")
                items.put(240, item)

                // Pink Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Pink Glazed Terracotta")
                items.put(241, item)

                // Gray Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Gray Glazed Terracotta")
                items.put(242, item)

                // Light Gray Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Light Gray Glazed Terracotta")
                items.put(243, item)

                // Cyan Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Cyan Glazed Terracotta")
                items.put(244, item)

                // Purple Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Purple Glazed Terracotta")
                items.put(245, item)

                // Blue Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Blue Glazed Terracotta")
                items.put(246, item)

                // Brown Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Brown Glazed Terracotta")
                items.put(247, item)

                // Green Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Green Glazed Terracotta")
                items.put(248, item)

                // Red Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Red Glazed Terracotta")
                items.put(249, item)

                // Black Glazed Terracotta
                item = SparseArray(1)
                item.put(0, "Black Glazed Terracotta")
                items.put(250, item)

                // Concrete
                item = SparseArray(16)
                // Concrete returns to colour-as-variant under one id. Its flat index is 234 plus
                // the variant, so red is 248.
                item.put(0, "White Concrete")
                item.put(1, "Orange Concrete")
                item.put(2, "Magenta Concrete")
                item.put(3, "Light Blue Concrete")
                item.put(4, "Yellow Concrete")
                item.put(5, "Lime Concrete")
                item.put(6, "Pink Concrete")
                item.put(7, "Gray Concrete")
                item.put(8, "Light Gray Concrete")
                item.put(9, "Cyan Concrete")
                item.put(10, "Purple Concrete")
                item.put(11, "Blue Concrete")
                item.put(12, "Brown Concrete")
                item.put(13, "Green Concrete")
                item.put(14, "Red Concrete")
                item.put(15, "Black Concrete")
                items.put(251, item)

                // Concrete Powder
                item = SparseArray(16)
                // Powder works the same way, with flat index 250 plus the variant, so red is 264.
                item.put(0, "White Concrete Powder")
                item.put(1, "Orange Concrete Powder")
                item.put(2, "Magenta Concrete Powder")
                item.put(3, "Light Blue Concrete Powder")
                item.put(4, "Yellow Concrete Powder")
                item.put(5, "Lime Concrete Powder")
                item.put(6, "Pink Concrete Powder")
                item.put(7, "Gray Concrete Powder")
                item.put(8, "Light Gray Concrete Powder")
                item.put(9, "Cyan Concrete Powder")
                item.put(10, "Purple Concrete Powder")
                item.put(11, "Blue Concrete Powder")
                item.put(12, "Brown Concrete Powder")
                item.put(13, "Green Concrete Powder")
                item.put(14, "Red Concrete Powder")
                item.put(15, "Black Concrete Powder")
                items.put(252, item)

                // Structure Block
                item = SparseArray(1)
                // Outer ids jump from 252 to 255, so 253 and 254 find no inner table.
                item.put(0, "Structure Block")
                items.put(255, item)

                // Iron Shovel
                item = SparseArray(1)
                // Tools are not grouped by material in id order. Wooden, stone, diamond and golden
                // each put sword, shovel, pickaxe and axe on four consecutive ids starting at 268,
                // 272, 276 and 283, so pickaxe = start + 2; for example, 274 is "Stone Pickaxe".
                // Iron breaks this: its shovel, pickaxe and axe are 256 to 258, and its sword
                // stands alone at 267.
                item.put(0, "Iron Shovel")
                items.put(256, item)

                // Iron Pickaxe
                item = SparseArray(1)
                item.put(0, "Iron Pickaxe")
                items.put(257, item)

                // Iron Axe
                item = SparseArray(1)
                item.put(0, "Iron Axe")
                items.put(258, item)

                // Flint and Steel
                item = SparseArray(1)
                item.put(0, "Flint and Steel")
                items.put(259, item)

                // Apple
                item = SparseArray(1)
                item.put(0, "Apple")
                items.put(260, item)

                // Bow
                item = SparseArray(1)
                item.put(0, "Bow")
                items.put(261, item)

                // Arrow
                item = SparseArray(1)
                item.put(0, "Arrow")
                items.put(262, item)

                // Coal
                item = SparseArray(2)
                // Variant 1, "Charcoal", has flat index 297; plain coal at variant 0 has no flat
                // index.
                item.put(0, "Coal")
                item.put(1, "Charcoal")
                items.put(263, item)

                // Diamond
                item = SparseArray(1)
                item.put(0, "Diamond")
                items.put(264, item)

                // Iron Ingot
                item = SparseArray(1)
                item.put(0, "Iron Ingot")
                items.put(265, item)

                // Gold Ingot
                item = SparseArray(1)
                item.put(0, "Gold Ingot")
                items.put(266, item)

                // Iron Sword
                item = SparseArray(1)
                // The iron sword at 267 is separated from the other iron tools at 256 to 258 by
                // the ingots and other items between them.
                item.put(0, "Iron Sword")
                items.put(267, item)

                // Wooden Sword
                item = SparseArray(1)
                item.put(0, "Wooden Sword")
                items.put(268, item)

                // Wooden Shovel
                item = SparseArray(1)
                item.put(0, "Wooden Shovel")
                items.put(269, item)

                // Wooden Pickaxe
                item = SparseArray(1)
                item.put(0, "Wooden Pickaxe")
                items.put(270, item)

                // Wooden Axe
                item = SparseArray(1)
                item.put(0, "Wooden Axe")
                items.put(271, item)

                // Stone Sword
                item = SparseArray(1)
                item.put(0, "Stone Sword")
                items.put(272, item)

                // Stone Shovel
                item = SparseArray(1)
                item.put(0, "Stone Shovel")
                items.put(273, item)

                // Stone Pickaxe
                item = SparseArray(1)
                item.put(0, "Stone Pickaxe")
                items.put(274, item)

                // Stone Axe
                item = SparseArray(1)
                item.put(0, "Stone Axe")
                items.put(275, item)

                // Diamond Sword
                item = SparseArray(1)
                item.put(0, "Diamond Sword")
                items.put(276, item)

                // Diamond Shovel
                item = SparseArray(1)
                item.put(0, "Diamond Shovel")
                items.put(277, item)

                // Diamond Pickaxe
                item = SparseArray(1)
                item.put(0, "Diamond Pickaxe")
                items.put(278, item)

                // Diamond Axe
                item = SparseArray(1)
                item.put(0, "Diamond Axe")
                items.put(279, item)

                // Stick
                item = SparseArray(1)
                item.put(0, "Stick")
                items.put(280, item)

                // Bowl
                item = SparseArray(1)
                item.put(0, "Bowl")
                items.put(281, item)

                // Mushroom Soup
                item = SparseArray(1)
                item.put(0, "Mushroom Stew")
                items.put(282, item)

                // Gold Sword
                item = SparseArray(1)
                // The stored text says "Golden" although the section label says "Gold"; the same
                // holds for the hoe, armor and horse armor below.
                item.put(0, "Golden Sword")
                items.put(283, item)

                // Golden Shovel
                item = SparseArray(1)
                item.put(0, "Golden Shovel")
                items.put(284, item)

                // Golden Pickaxe
                item = SparseArray(1)
                item.put(0, "Golden Pickaxe")
                items.put(285, item)

                // Golden Axe
                item = SparseArray(1)
                item.put(0, "Golden Axe")
                items.put(286, item)

                // String
                item = SparseArray(1)
                item.put(0, "String")
                items.put(287, item)

                // Feather
                item = SparseArray(1)
                item.put(0, "Feather")
                items.put(288, item)

                // Gunpowder
                item = SparseArray(1)
                item.put(0, "Gunpowder")
                items.put(289, item)

                // Wooden Hoe
                item = SparseArray(1)
                // Hoes take 290 to 294 in the order wooden, stone, iron, diamond, golden, which
                // does not match the sword-led blocks above.
                item.put(0, "Wooden Hoe")
                items.put(290, item)

                // Stone Hoe
                item = SparseArray(1)
                item.put(0, "Stone Hoe")
                items.put(291, item)

                // Iron Hoe
                item = SparseArray(1)
                item.put(0, "Iron Hoe")
                items.put(292, item)

                // Diamond Hoe
                item = SparseArray(1)
                item.put(0, "Diamond Hoe")
                items.put(293, item)

                // Gold Hoe
                item = SparseArray(1)
                item.put(0, "Golden Hoe")
                items.put(294, item)

                // Seeds
                item = SparseArray(1)
                item.put(0, "Wheat Seeds")
                items.put(295, item)

                // Wheat
                item = SparseArray(1)
                item.put(0, "Wheat")
                items.put(296, item)

                // Bread
                item = SparseArray(1)
                item.put(0, "Bread")
                items.put(297, item)

                // Leather Armor
                item = SparseArray(1)
                // Armor uses four consecutive ids per material in the slot order helmet, chest,
                // legs, boots. Materials start at 298 (leather), 302 (chainmail), 306 (iron), 310
                // (diamond) and 314 (golden), so id = start + slot; for example, 306 + 2 = 308,
                // "Iron Leggings". Leather's texts say "Tunic" and "Pants" rather than
                // "Chestplate" and "Leggings".
                item.put(0, "Leather Helmet")
                items.put(298, item)

                item = SparseArray(1)
                item.put(0, "Leather Tunic")
                items.put(299, item)

                item = SparseArray(1)
                item.put(0, "Leather Pants")
                items.put(300, item)

                item = SparseArray(1)
                item.put(0, "Leather Boots")
                items.put(301, item)

                // Chain Armor
                item = SparseArray(1)
                item.put(0, "Chainmail Helmet")
                items.put(302, item)

                item = SparseArray(1)
                item.put(0, "Chainmail Chestplate")
                items.put(303, item)

                item = SparseArray(1)
                item.put(0, "Chainmail Leggings")
                items.put(304, item)

                item = SparseArray(1)
                item.put(0, "Chainmail Boots")
                items.put(305, item)

                // Iron Armor
                item = SparseArray(1)
                item.put(0, "Iron Helmet")
                items.put(306, item)

                item = SparseArray(1)
                item.put(0, "Iron Chestplate")
                items.put(307, item)

                item = SparseArray(1)
                item.put(0, "Iron Leggings")
                items.put(308, item)

                item = SparseArray(1)
                item.put(0, "Iron Boots")
                items.put(309, item)

                // Diamond Armor
                item = SparseArray(1)
                item.put(0, "Diamond Helmet")
                items.put(310, item)

                item = SparseArray(1)
                item.put(0, "Diamond Chestplate")
                items.put(311, item)

                item = SparseArray(1)
                item.put(0, "Diamond Leggings")
                items.put(312, item)

                item = SparseArray(1)
                item.put(0, "Diamond Boots")
                items.put(313, item)

                // Gold Armor
                item = SparseArray(1)
                item.put(0, "Golden Helmet")
                items.put(314, item)

                item = SparseArray(1)
                item.put(0, "Golden Chestplate")
                items.put(315, item)

                item = SparseArray(1)
                item.put(0, "Golden Leggings")
                items.put(316, item)

                item = SparseArray(1)
                item.put(0, "Golden Boots")
                items.put(317, item)

                // Flint
                item = SparseArray(1)
                item.put(0, "Flint")
                items.put(318, item)

                // Pork
                item = SparseArray(1)
                item.put(0, "Raw Porkchop")
                items.put(319, item)

                // Grilled Pork
                item = SparseArray(1)
                item.put(0, "Cooked Porkchop")
                items.put(320, item)

                // Painting
                item = SparseArray(1)
                item.put(0, "Painting")
                items.put(321, item)

                // Golden Apple
                item = SparseArray(2)
                // Flat index 298 carries only "Enchanted Golden Apple", which is variant 1 here.
                item.put(0, "Golden Apple")
                item.put(1, "Enchanted Golden Apple")
                items.put(322, item)

                // Sign
                item = SparseArray(1)
                item.put(0, "Sign")
                items.put(323, item)

                // Wooden Door
                item = SparseArray(1)
                item.put(0, "Oak Door")
                items.put(324, item)

                // Bucket(s)
                item = SparseArray(1)
                // Empty, water and lava buckets are 325 to 327, each a separate id, while milk
                // stands apart at 335.
                item.put(0, "Bucket")
                items.put(325, item)

                item = SparseArray(1)
                item.put(0, "Water Bucket")
                items.put(326, item)

                item = SparseArray(1)
                item.put(0, "Lava Bucket")
                items.put(327, item)

                // Minecart
                item = SparseArray(1)
                // Minecart kinds are spread over 328, 342, 343, 407, 408 and 422 rather than kept
                // as variants of one id.
                item.put(0, "Minecart")
                items.put(328, item)

                // Saddle
                item = SparseArray(1)
                item.put(0, "Saddle")
                items.put(329, item)

                // Iron Door
                item = SparseArray(1)
                item.put(0, "Iron Door")
                items.put(330, item)

                // Redstone
                item = SparseArray(1)
                item.put(0, "Redstone")
                items.put(331, item)

                // Snowball
                item = SparseArray(1)
                item.put(0, "Snowball")
                items.put(332, item)

                // Boat
                item = SparseArray(1)
                // The oak boat is alone here. The other five wood boats are 444 to 448 in plank
                // order, so id = 443 + plank variant. The flat table has "Oak Boat" at 299.
                item.put(0, "Oak Boat")
                items.put(333, item)

                // Leather
                item = SparseArray(1)
                item.put(0, "Leather")
                items.put(334, item)

                // Milk
                item = SparseArray(1)
                item.put(0, "Milk Bucket")
                items.put(335, item)

                // Clay Brick
                item = SparseArray(1)
                item.put(0, "Brick")
                items.put(336, item)

                // Clay Lump
                item = SparseArray(1)
                // "Clay" is also the text under 82, so ids 82 and 337 read the same.
                item.put(0, "Clay")
                items.put(337, item)

                // Sugar cane
                item = SparseArray(1)
                item.put(0, "Sugar Canes")
                items.put(338, item)

                // Paper
                item = SparseArray(1)
                item.put(0, "Paper")
                items.put(339, item)

                // Book
                item = SparseArray(1)
                item.put(0, "Book")
                items.put(340, item)

                // Slimeball
                item = SparseArray(1)
                item.put(0, "Slimeball")
                items.put(341, item)

                // Storage minecart
                item = SparseArray(1)
                item.put(0, "Minecart with Chest")
                items.put(342, item)

                // Powered minecart
                item = SparseArray(1)
                item.put(0, "Minecart with Furnace")
                items.put(343, item)

                // Egg
                item = SparseArray(1)
                item.put(0, "Egg")
                items.put(344, item)

                // Compass
                item = SparseArray(1)
                item.put(0, "Compass")
                items.put(345, item)

                // Fishing rod
                item = SparseArray(1)
                item.put(0, "Fishing Rod")
                items.put(346, item)

                // Clock
                item = SparseArray(1)
                item.put(0, "Clock")
                items.put(347, item)

                // Glowstone Dust
                item = SparseArray(1)
                item.put(0, "Glowstone Dust")
                items.put(348, item)

                // Raw Fish
                item = SparseArray(4)
                // Four variants. The flat table holds raw fish at 307 plus the variant, in the
                // same positions, but with different text at variants 0 and 2: "Raw Cod" and
                // "Tropical Fish" instead of "Raw Fish" and "Clownfish".
                item.put(0, "Raw Fish")
                item.put(1, "Raw Salmon")
                item.put(2, "Clownfish")
                item.put(3, "Pufferfish")
                items.put(349, item)

                // Cooked Fish
                item = SparseArray(2)
                // Only two variants, so variants 2 and 3, which exist under 349, find nothing
                // here. The flat index is 311 plus the variant, with "Cooked Cod" standing for
                // variant 0.
                item.put(0, "Cooked Fish")
                item.put(1, "Cooked Salmon")
                items.put(350, item)

                // Dyes
                item = SparseArray(16)
                // Dye colours run in the reverse of the wool order: dye variant = 15 − wool
                // variant. The flat table lists these sixteen at 313 plus the variant, mostly with
                // the same text; "Ink Sac" and "Cocoa Beans" are spelled differently there. It
                // also adds "Red Dye" to "White Dye" at 499 to 505 while keeping these older
                // names.
                item.put(0, "Ink Sack")
                item.put(1, "Rose Red")
                item.put(2, "Cactus Green")
                item.put(3, "Coco Beans")
                item.put(4, "Lapis Lazuli")
                item.put(5, "Purple Dye")
                item.put(6, "Cyan Dye")
                item.put(7, "Light Gray Dye")
                item.put(8, "Gray Dye")
                item.put(9, "Pink Dye")
                item.put(10, "Lime Dye")
                item.put(11, "Dandelion Yellow")
                item.put(12, "Light Blue Dye")
                item.put(13, "Magenta Dye")
                item.put(14, "Orange Dye")
                item.put(15, "Bone Meal")
                items.put(351, item)

                // Bone
                item = SparseArray(1)
                item.put(0, "Bone")
                items.put(352, item)

                // Sugar
                item = SparseArray(1)
                item.put(0, "Sugar")
                items.put(353, item)

                // Cake
                item = SparseArray(1)
                item.put(0, "Cake")
                items.put(354, item)

                // Bed
                item = SparseArray(1)
                // This is the second "Bed", with the same text as outer 26.
                item.put(0, "Bed")
                items.put(355, item)

                // Redstone Repeater
                item = SparseArray(1)
                item.put(0, "Redstone Repeater")
                items.put(356, item)

                // Cookie
                item = SparseArray(1)
                item.put(0, "Cookie")
                items.put(357, item)

                // Map
                item = SparseArray(1)
                item.put(0, "Map")
                items.put(358, item)

                // Shears
                item = SparseArray(1)
                item.put(0, "Shears")
                items.put(359, item)

                // Melon
                item = SparseArray(1)
                item.put(0, "Melon")
                items.put(360, item)

                // Pumpkin Seeds
                item = SparseArray(1)
                item.put(0, "Pumpkin Seeds")
                items.put(361, item)

                // Melon Seeds
                item = SparseArray(1)
                item.put(0, "Melon Seeds")
                items.put(362, item)

                // Raw Beef
                item = SparseArray(1)
                item.put(0, "Raw Beef")
                items.put(363, item)

                // Steak
                item = SparseArray(1)
                item.put(0, "Steak")
                items.put(364, item)

                // Raw Chicken
                item = SparseArray(1)
                item.put(0, "Raw Chicken")
                items.put(365, item)

                // Cooked Chicken
                item = SparseArray(1)
                item.put(0, "Cooked Chicken")
                items.put(366, item)

                // Rotten Flesh
                item = SparseArray(1)
                item.put(0, "Rotten Flesh")
                items.put(367, item)

                // Ender Pearl
                item = SparseArray(1)
                item.put(0, "Ender Pearl")
                items.put(368, item)

                // Blaze Rod
                item = SparseArray(1)
                item.put(0, "Blaze Rod")
                items.put(369, item)

                // Ghast Tear
                item = SparseArray(1)
                item.put(0, "Ghast Tear")
                items.put(370, item)

                // Gold Nugget
                item = SparseArray(1)
                item.put(0, "Gold Nugget")
                items.put(371, item)

                // Nether Wart
                item = SparseArray(1)
                item.put(0, "Nether Wart")
                items.put(372, item)

                // Potions
                item = SparseArray(1)
                // Every potion resolves to the one text "Potion", at variant 0 only. Splash (438)
                // and lingering (441) potions are other ids, each also holding a single name.
                item.put(0, "Potion")
                items.put(373, item)

                // Glass Bottle
                item = SparseArray(1)
                item.put(0, "Glass Bottle")
                items.put(374, item)

                // Spider Eye
                item = SparseArray(1)
                item.put(0, "Spider Eye")
                items.put(375, item)

                // Fermented Spider Eye
                item = SparseArray(1)
                item.put(0, "Fermented Spider Eye")
                items.put(376, item)

                // Blaze Powder
                item = SparseArray(1)
                item.put(0, "Blaze Powder")
                items.put(377, item)

                // Magma Cream
                item = SparseArray(1)
                item.put(0, "Magma Cream")
                items.put(378, item)

                // Brewing Stand
                item = SparseArray(1)
                item.put(0, "Brewing Stand")
                items.put(379, item)

                // Cauldron
                item = SparseArray(1)
                item.put(0, "Cauldron")
                items.put(380, item)

                // Ender Eye
                item = SparseArray(1)
                item.put(0, "Eye of Ender")
                items.put(381, item)

                // Glistering Melon
                item = SparseArray(1)
                item.put(0, "Glistering Melon")
                items.put(382, item)

                // Mob Spawn Eggs
                item = SparseArray(43)
                // This inner table is keyed by sparse numbers rather than counting up from 0. It
                // has no key 0, and there are holes between runs: 53 and 97 are absent while 52,
                // 54, 96 and 98 are present. The 43 passed to the constructor matches the number
                // of puts. A lookup of outer 383 with variant 0 therefore finds nothing.
                item.put(4, "Spawn Elder Guardian")
                item.put(5, "Spawn Wither Skeleton")
                item.put(6, "Spawn Stray")
                item.put(23, "Spawn Husk")

                item.put(27, "Spawn Zombie Villager")
                item.put(28, "Spawn Skeleton Horse")
                item.put(29, "Spawn Zombie Horse")
                item.put(31, "Spawn Donkey")
                item.put(32, "Spawn Mule")

                item.put(34, "Spawn Evoker")
                item.put(35, "Spawn Vex")
                item.put(36, "Spawn Vindicator")

                // The stored text puts "Spawn" first, as in key 50, "Spawn Creeper", while the
                // flat table writes "Creeper Spawn Egg" at 354. The two layouts never share a
                // spawn egg string.
                item.put(50, "Spawn Creeper")
                item.put(51, "Spawn Skeleton")
                item.put(52, "Spawn Spider")
                item.put(54, "Spawn Zombie")
                item.put(55, "Spawn Slime")
                item.put(56, "Spawn Ghast")
                item.put(57, "Spawn Zombie Pigman")
                item.put(58, "Spawn Enderman")
                item.put(59, "Spawn Cave Spider")
                item.put(60, "Spawn Silverfish")
                item.put(61, "Spawn Blaze")
                item.put(62, "Spawn Magma Cube")

                item.put(65, "Spawn Bat")
                item.put(66, "Spawn Witch")

                item.put(67, "Spawn Endermite")
                item.put(68, "Spawn Guardian")
                item.put(69, "Spawn Shulker")

                item.put(90, "Spawn Pig")
                item.put(91, "Spawn Sheep")
                item.put(92, "Spawn Cow")
                item.put(93, "Spawn Chicken")
                item.put(94, "Spawn Squid")
                item.put(95, "Spawn Wolf")
                item.put(96, "Spawn Mooshroom")
                item.put(98, "Spawn Ocelot")

                item.put(100, "Spawn Horse")
                item.put(101, "Spawn Rabbit")

                item.put(102, "Spawn Polar Bear")
                item.put(103, "Spawn Llama")
                item.put(105, "Spawn Parrot")

                // Key 120 is the largest key in this table and ends it.
                item.put(120, "Spawn Villager")
                items.put(383, item)

                // Bottle o' Enchanting
                item = SparseArray(1)
                item.put(0, "Bottle o' Enchanting")
                items.put(384, item)

                // Fire Charge
                item = SparseArray(1)
                item.put(0, "Fire Charge")
                items.put(385, item)

                // Book and Quill
                item = SparseArray(1)
                item.put(0, "Book and Quill")
                items.put(386, item)

                // Written Book
                item = SparseArray(1)
                item.put(0, "Written Book")
                items.put(387, item)

                // Emerald
                item = SparseArray(1)
                item.put(0, "Emerald")
                items.put(388, item)

                // Item Frame
                item = SparseArray(1)
                item.put(0, "Item Frame")
                items.put(389, item)

                // Flower Pot
                item = SparseArray(1)
                item.put(0, "Flower Pot")
                items.put(390, item)

                // Carrot
                item = SparseArray(1)
                item.put(0, "Carrot")
                items.put(391, item)

                // Potato
                item = SparseArray(1)
                item.put(0, "Potato")
                items.put(392, item)

                // Baked Potato
                item = SparseArray(1)
                item.put(0, "Baked Potato")
                items.put(393, item)

                // Poisonous Potato
                item = SparseArray(1)
                item.put(0, "Poisonous Potato")
                items.put(394, item)

                // Empty Map
                item = SparseArray(1)
                item.put(0, "Empty Map")
                items.put(395, item)

                // Golden Carrot
                item = SparseArray(1)
                item.put(0, "Golden Carrot")
                items.put(396, item)

                // Skull
                item = SparseArray(6)
                // Six head variants. The flat table (399 to 404) swaps the middle pair: variant 2,
                // "Zombie", corresponds to 402, "Zombie Head", and variant 3, "Human", to 401,
                // "Player Head". So index = 399 + variant holds only for variants 0, 1, 4 and 5.
                item.put(0, "Mob Head (Skeleton)")
                item.put(1, "Mob Head (Wither Skeleton)")
                item.put(2, "Mob Head (Zombie)")
                item.put(3, "Mob Head (Human)")
                item.put(4, "Mob Head (Creeper)")
                item.put(5, "Mob Head (Dragon)")
                items.put(397, item)

                // Carrot Stick
                item = SparseArray(1)
                item.put(0, "Carrot on a Stick")
                items.put(398, item)

                // Nether Star
                item = SparseArray(1)
                item.put(0, "Nether Star")
                items.put(399, item)

                // Pumpkin Pastry
                item = SparseArray(1)
                item.put(0, "Pumpkin Pie")
                items.put(400, item)

                // Firework Rocket
                item = SparseArray(1)
                item.put(0, "Firework Rocket")
                items.put(401, item)

                // Firework Star
                item = SparseArray(1)
                item.put(0, "Firework Star")
                items.put(402, item)

                // Enchanted Book
                item = SparseArray(1)
                item.put(0, "Enchanted Book")
                items.put(403, item)

                // Redstone Comparator
                item = SparseArray(1)
                item.put(0, "Redstone Comparator")
                items.put(404, item)

                // Nether Brick (item)
                item = SparseArray(1)
                item.put(0, "Nether Brick")
                items.put(405, item)

                // Nether Quartz
                item = SparseArray(1)
                item.put(0, "Nether Quartz")
                items.put(406, item)

                // Minecart with TNT
                item = SparseArray(1)
                item.put(0, "Minecart with TNT")
                items.put(407, item)

                // Minecart with Hopper
                item = SparseArray(1)
                item.put(0, "Minecart with Hopper")
                items.put(408, item)

                // Prismarine Shard
                item = SparseArray(1)
                item.put(0, "Prismarine Shard")
                items.put(409, item)

                // Prismarine Crystals
                item = SparseArray(1)
                item.put(0, "Prismarine Crystals")
                items.put(410, item)

                // Rabbit
                item = SparseArray(1)
                item.put(0, "Raw Rabbit")
                items.put(411, item)

                // Cooked Rabbit
                item = SparseArray(1)
                item.put(0, "Cooked Rabbit")
                items.put(412, item)

                // Rabbit Stew
                item = SparseArray(1)
                item.put(0, "Rabbit Stew")
                items.put(413, item)

                // Rabbit's Foot
                item = SparseArray(1)
                item.put(0, "Rabbit's Foot")
                items.put(414, item)

                // Rabbit Hide
                item = SparseArray(1)
                item.put(0, "Rabbit Hide")
                items.put(415, item)

                // Armor Stand
                item = SparseArray(1)
                item.put(0, "Armor Stand")
                items.put(416, item)

                // Iron Horse Armor
                item = SparseArray(1)
                item.put(0, "Iron Horse Armor")
                items.put(417, item)

                // Gold Horse Armor
                item = SparseArray(1)
                item.put(0, "Golden Horse Armor")
                items.put(418, item)

                // Diamond Horse Armor
                item = SparseArray(1)
                item.put(0, "Diamond Horse Armor")
                items.put(419, item)

                // Lead
                item = SparseArray(1)
                item.put(0, "Lead")
                items.put(420, item)

                // Name Tag
                item = SparseArray(1)
                item.put(0, "Name Tag")
                items.put(421, item)

                // Minecart with Command Block
                item = SparseArray(1)
                item.put(0, "Minecart with Command Block")
                items.put(422, item)

                // Raw Mutton
                item = SparseArray(1)
                item.put(0, "Raw Mutton")
                items.put(423, item)

                // Cooked Mutton
                item = SparseArray(1)
                item.put(0, "Cooked Mutton")
                items.put(424, item)

                // Banner Item
                item = SparseArray(1)
                // The held banner has one name; the standing and wall banners are ids 176 and 177.
                item.put(0, "Banner")
                items.put(425, item)

                // End Crystal
                item = SparseArray(1)
                item.put(0, "End Crystal")
                items.put(426, item)

                // Spruce Door
                item = SparseArray(1)
                // Door items 427 to 431 mirror door blocks 193 to 197, with item id = block id +
                // 234, and drop the " Block" suffix.
                item.put(0, "Spruce Door")
                items.put(427, item)

                // Birch Door
                item = SparseArray(1)
                item.put(0, "Birch Door")
                items.put(428, item)

                // Jungle Door
                item = SparseArray(1)
                item.put(0, "Jungle Door")
                items.put(429, item)

                // Acacia Door
                item = SparseArray(1)
                item.put(0, "Acacia Door")
                items.put(430, item)

                // Dark Oak Door
                item = SparseArray(1)
                item.put(0, "Dark Oak Door")
                items.put(431, item)

                // Chorus Fruit
                item = SparseArray(1)
                item.put(0, "Chorus Fruit")
                items.put(432, item)

                // Chorus Fruit Popped
                item = SparseArray(1)
                item.put(0, "Popped Chorus Fruit")
                items.put(433, item)

                // Beetroot
                item = SparseArray(1)
                item.put(0, "Beetroot")
                items.put(434, item)

                // Beetroot Seeds
                item = SparseArray(1)
                item.put(0, "Beetroot Seeds")
                items.put(435, item)

                // Beetroot Soup
                item = SparseArray(1)
                item.put(0, "Beetroot Soup")
                items.put(436, item)

                // Dragon's Breath
                item = SparseArray(1)
                item.put(0, "Dragon's Breath")
                items.put(437, item)

                // Splash Potion
                item = SparseArray(1)
                item.put(0, "Splash Potion")
                items.put(438, item)

                // Spectral Arrow
                item = SparseArray(1)
                item.put(0, "Spectral Arrow")
                items.put(439, item)

                // Tipped Arrow
                item = SparseArray(1)
                item.put(0, "Tipped Arrow")
                items.put(440, item)

                // Lingering Potion
                item = SparseArray(1)
                item.put(0, "Lingering Potion")
                items.put(441, item)

                // Shield
                item = SparseArray(1)
                item.put(0, "Shield")
                items.put(442, item)

                // Elytra
                item = SparseArray(1)
                item.put(0, "Elytra")
                items.put(443, item)

                // Spruce Boat
                item = SparseArray(1)
                // Boats 444 to 448 run from spruce to dark oak in plank order, so id = 443 + plank
                // variant; the oak boat is 333.
                item.put(0, "Spruce Boat")
                items.put(444, item)

                // Birch Boat
                item = SparseArray(1)
                item.put(0, "Birch Boat")
                items.put(445, item)

                // Jungle Boat
                item = SparseArray(1)
                item.put(0, "Jungle Boat")
                items.put(446, item)

                // Acacia Boat
                item = SparseArray(1)
                item.put(0, "Acacia Boat")
                items.put(447, item)

                // Dark Oak Boat
                item = SparseArray(1)
                item.put(0, "Dark Oak Boat")
                items.put(448, item)

                // Totem of Undying
                item = SparseArray(1)
                item.put(0, "Totem of Undying")
                items.put(449, item)

                // Shulker Shell
                item = SparseArray(1)
                item.put(0, "Shulker Shell")
                items.put(450, item)

                // Iron Nugget
                item = SparseArray(1)
                // The id stored after 450 is 452, so 451 has no entry.
                item.put(0, "Iron Nugget")
                items.put(452, item)

                // Knowledge Book
                item = SparseArray(1)
                item.put(0, "Knowledge Book")
                items.put(453, item)

                // Records
                item = SparseArray(1)
                // The twelve discs use ids 2256 to 2267, far above 453, and no id between 454 and
                // 2255 resolves. The flat table repeats these twelve texts in the same order at
                // 424 to 435, so flat index = outer id − 1832; for example, 2262 and 430 both read
                // "Mellohi Disc".
                item.put(0, "13 Disc")
                items.put(2256, item)

                item = SparseArray(1)
                item.put(0, "Cat Disc")
                items.put(2257, item)

                item = SparseArray(1)
                item.put(0, "Blocks Disc")
                items.put(2258, item)

                item = SparseArray(1)
                item.put(0, "Chirp Disc")
                items.put(2259, item)

                item = SparseArray(1)
                item.put(0, "Far Disc")
                items.put(2260, item)

                item = SparseArray(1)
                item.put(0, "Mall Disc")
                items.put(2261, item)

                item = SparseArray(1)
                item.put(0, "Mellohi Disc")
                items.put(2262, item)

                item = SparseArray(1)
                item.put(0, "Stal Disc")
                items.put(2263, item)

                item = SparseArray(1)
                item.put(0, "Strad Disc")
                items.put(2264, item)

                item = SparseArray(1)
                item.put(0, "Ward Disc")
                items.put(2265, item)

                item = SparseArray(1)
                item.put(0, "11 Disc")
                items.put(2266, item)

                item = SparseArray(1)
                item.put(0, "Wait Disc")
                items.put(2267, item)

                // Flattened item names, keyed by index
                item = SparseArray(1323)

                // Flat index 0 is "Granite", the text of outer 1, variant 1, so flat indices are
                // neither outer ids nor variants. Some older base names have no index at all: no
                // entry reads exactly "Stone", "Dirt", "Cobblestone" or "Sand". Indices run from 0
                // to 1322 without gaps, matching the 1323 passed to the constructor. Most families
                // here are laid out as runs, where the run's start plus a wool or plank variant
                // gives the index.
                item.put(0, "Granite")
                item.put(1, "Polished Granite")
                item.put(2, "Diorite")
                item.put(3, "Polished Diorite")
                item.put(4, "Andesite")
                item.put(5, "Polished Andesite")

                item.put(6, "Coarse Dirt")
                item.put(7, "Podzol")

                item.put(8, "Oak Planks")
                item.put(9, "Spruce Planks")
                item.put(10, "Birch Planks")
                item.put(11, "Jungle Planks")
                item.put(12, "Acacia Planks")
                item.put(13, "Dark Oak Planks")

                item.put(14, "Oak Sapling")
                item.put(15, "Spruce Sapling")
                item.put(16, "Birch Sapling")
                item.put(17, "Jungle Sapling")
                item.put(18, "Acacia Sapling")
                item.put(19, "Dark Oak Sapling")

                item.put(20, "Red Sand")
                // Logs, stripped logs, stripped wood, wood and leaves come in five runs of six,
                // starting at 21, 27, 33, 39 and 45, each in plank order. So index = start + plank
                // variant; jungle (3), for example, is at 24, 30, 36, 42 and 48.
                item.put(21, "Oak Log")
                item.put(22, "Spruce Log")
                item.put(23, "Birch Log")
                item.put(24, "Jungle Log")
                item.put(25, "Acacia Log")
                item.put(26, "Dark Oak Log")
                item.put(27, "Stripped Oak Log")
                item.put(28, "Stripped Spruce Log")
                item.put(29, "Stripped Birch Log")
                item.put(30, "Stripped Jungle Log")
                item.put(31, "Stripped Acacia Log")
                item.put(32, "Stripped Dark Oak Log")
                item.put(33, "Stripped Oak Wood")
                item.put(34, "Stripped Spruce Wood")
                item.put(35, "Stripped Birch Wood")
                item.put(36, "Stripped Jungle Wood")
                item.put(37, "Stripped Acacia Wood")
                item.put(38, "Stripped Dark Oak Wood")
                item.put(39, "Oak Wood")
                item.put(40, "Spruce Wood")
                item.put(41, "Birch Wood")
                item.put(42, "Jungle Wood")
                item.put(43, "Acacia Wood")
                item.put(44, "Dark Oak Wood")
                item.put(45, "Oak Leaves")
                item.put(46, "Spruce Leaves")
                item.put(47, "Birch Leaves")
                item.put(48, "Jungle Leaves")
                item.put(49, "Acacia Leaves")
                item.put(50, "Dark Oak Leaves")

                item.put(51, "Wet Sponge")

                item.put(52, "Chiseled Sandstone")
                item.put(53, "Cut Sandstone")

                item.put(54, "Note Block")
                item.put(55, "Powered Rail")
                item.put(56, "Cobweb")
                item.put(57, "Fern")
                item.put(58, "Dead Bush")
                item.put(59, "Seagrass")
                item.put(60, "Sea Pickle")

                // Wools sit at 61 plus the wool variant, so red is 75.
                item.put(61, "White Wool")
                item.put(62, "Orange Wool")
                item.put(63, "Magenta Wool")
                item.put(64, "Light Blue Wool")
                item.put(65, "Yellow Wool")
                item.put(66, "Lime Wool")
                item.put(67, "Pink Wool")
                item.put(68, "Gray Wool")
                item.put(69, "Light Gray Wool")
                item.put(70, "Cyan Wool")
                item.put(71, "Purple Wool")
                item.put(72, "Blue Wool")
                item.put(73, "Brown Wool")
                item.put(74, "Green Wool")
                item.put(75, "Red Wool")
                item.put(76, "Black Wool")

                item.put(77, "Dandelion")
                item.put(78, "Poppy")
                item.put(79, "Blue Orchid")
                item.put(80, "Allium")
                item.put(81, "Azure Bluet")
                item.put(82, "Red Tulip")
                item.put(83, "Orange Tulip")
                item.put(84, "White Tulip")
                item.put(85, "Pink Tulip")
                item.put(86, "Oxeye Daisy")

                // Wooden slabs come first, in plank order at 87 plus the variant, and the stone
                // slab kinds continue from 93.
                item.put(87, "Oak Slab")
                item.put(88, "Spruce Slab")
                item.put(89, "Birch Slab")
                item.put(90, "Jungle Slab")
                item.put(91, "Acacia Slab")
                item.put(92, "Dark Oak Slab")
                item.put(93, "Sandstone Slab")
                item.put(94, "Petrified Oak Slab")
                item.put(95, "Cobblestone Slab")
                item.put(96, "Brick Slab")
                item.put(97, "Stone Brick Slab")
                item.put(98, "Nether Brick Slab")
                item.put(99, "Quartz Slab")
                item.put(100, "Red Sandstone Slab")
                item.put(101, "Prismarine Slab")
                item.put(102, "Prismarine Brick Slab")
                item.put(103, "Dark Prismarine Slab")

                // These four smooth blocks are sorted by their text: Quartz, Red Sandstone,
                // Sandstone, Stone.
                item.put(104, "Smooth Quartz")
                item.put(105, "Smooth Red Sandstone")
                item.put(106, "Smooth Sandstone")
                item.put(107, "Smooth Stone")

                item.put(108, "Bricks")
                item.put(109, "Spawner")
                item.put(110, "Cobblestone Stairs")

                // Pressure plates sit at 111 plus the plank variant. No "Stone Pressure Plate" or
                // weighted plate text appears anywhere in the flat table.
                item.put(111, "Oak Pressure Plate")
                item.put(112, "Spruce Pressure Plate")
                item.put(113, "Birch Pressure Plate")
                item.put(114, "Jungle Pressure Plate")
                item.put(115, "Acacia Pressure Plate")
                item.put(116, "Dark Oak Pressure Plate")

                item.put(117, "Oak Fence")

                item.put(118, "Carved Pumpkin")
                item.put(119, "Jack o'Lantern")

                item.put(120, "Oak Trapdoor")
                item.put(121, "Spruce Trapdoor")
                item.put(122, "Birch Trapdoor")
                item.put(123, "Jungle Trapdoor")
                item.put(124, "Acacia Trapdoor")
                item.put(125, "Dark Oak Trapdoor")

                item.put(126, "Infested Stone")
                item.put(127, "Infested Cobblestone")
                item.put(128, "Infested Stone Bricks")
                item.put(129, "Infested Mossy Stone Bricks")
                item.put(130, "Infested Cracked Stone Bricks")
                item.put(131, "Infested Chiseled Stone Bricks")

                item.put(132, "Stone Bricks")
                item.put(133, "Mossy Stone Bricks")
                item.put(134, "Cracked Stone Bricks")
                item.put(135, "Chiseled Stone Bricks")

                item.put(136, "Mushroom Stem")

                item.put(137, "Oak Fence Gate")
                item.put(138, "Lily Pad")

                item.put(139, "Nether Bricks")
                item.put(140, "End Stone Bricks")

                item.put(141, "Mossy Cobblestone Wall")

                // Buttons sit at 142 plus the plank variant; no index reads "Stone Button".
                item.put(142, "Oak Button")
                item.put(143, "Spruce Button")
                item.put(144, "Birch Button")
                item.put(145, "Jungle Button")
                item.put(146, "Acacia Button")
                item.put(147, "Dark Oak Button")

                // Only the chipped and damaged anvils are listed; no index reads plain "Anvil".
                item.put(148, "Chipped Anvil")
                item.put(149, "Damaged Anvil")

                item.put(150, "Nether Quartz Ore")

                item.put(151, "Chiseled Quartz Block")
                item.put(152, "Quartz Pillar")

                // Terracotta sits at 153 plus the wool variant.
                item.put(153, "White Terracotta")
                item.put(154, "Orange Terracotta")
                item.put(155, "Magenta Terracotta")
                item.put(156, "Light Blue Terracotta")
                item.put(157, "Yellow Terracotta")
                item.put(158, "Lime Terracotta")
                item.put(159, "Pink Terracotta")
                item.put(160, "Gray Terracotta")
                item.put(161, "Light Gray Terracotta")
                item.put(162, "Cyan Terracotta")
                item.put(163, "Purple Terracotta")
                item.put(164, "Blue Terracotta")
                item.put(165, "Brown Terracotta")
                item.put(166, "Green Terracotta")
                item.put(167, "Red Terracotta")
                item.put(168, "Black Terracotta")

                item.put(169, "White Carpet")
                item.put(170, "Orange Carpet")
                item.put(171, "Magenta Carpet")
                item.put(172, "Light Blue Carpet")
                item.put(173, "Yellow Carpet")
                item.put(174, "Lime Carpet")
                item.put(175, "Pink Carpet")
                item.put(176, "Gray Carpet")
                item.put(177, "Light Gray Carpet")
                item.put(178, "Cyan Carpet")
                item.put(179, "Purple Carpet")
                item.put(180, "Blue Carpet")
                item.put(181, "Brown Carpet")
                item.put(182, "Green Carpet")
                item.put(183, "Red Carpet")
                item.put(184, "Black Carpet")

                item.put(185, "Terracotta")

                item.put(186, "Sunflower")
                item.put(187, "Lilac")
                item.put(188, "Rose Bush")
                item.put(189, "Peony")
                // "Tall Grass" at 190 is the only plain tall grass text. "Short Grass" at 938 and
                // the dry grasses at 1051 and 1052 are separate later entries.
                item.put(190, "Tall Grass")
                item.put(191, "Large Fern")

                // Stained glass at 192 plus the wool variant and panes at 208 plus the wool
                // variant form two back-to-back runs of sixteen.
                item.put(192, "White Stained Glass")
                item.put(193, "Orange Stained Glass")
                item.put(194, "Magenta Stained Glass")
                item.put(195, "Light Blue Stained Glass")
                item.put(196, "Yellow Stained Glass")
                item.put(197, "Lime Stained Glass")
                item.put(198, "Pink Stained Glass")
                item.put(199, "Gray Stained Glass")
                item.put(200, "Light Gray Stained Glass")
                item.put(201, "Cyan Stained Glass")
                item.put(202, "Purple Stained Glass")
                item.put(203, "Blue Stained Glass")
                item.put(204, "Brown Stained Glass")
                item.put(205, "Green Stained Glass")
                item.put(206, "Red Stained Glass")
                item.put(207, "Black Stained Glass")

                item.put(208, "White Stained Glass Pane")
                item.put(209, "Orange Stained Glass Pane")
                item.put(210, "Magenta Stained Glass Pane")
                item.put(211, "Light Blue Stained Glass Pane")
                item.put(212, "Yellow Stained Glass Pane")
                item.put(213, "Lime Stained Glass Pane")
                item.put(214, "Pink Stained Glass Pane")
                item.put(215, "Gray Stained Glass Pane")
                item.put(216, "Light Gray Stained Glass Pane")
                item.put(217, "Cyan Stained Glass Pane")
                item.put(218, "Purple Stained Glass Pane")
                item.put(219, "Blue Stained Glass Pane")
                item.put(220, "Brown Stained Glass Pane")
                item.put(221, "Green Stained Glass Pane")
                item.put(222, "Red Stained Glass Pane")
                item.put(223, "Black Stained Glass Pane")

                item.put(224, "Prismarine Bricks")
                item.put(225, "Dark Prismarine")
                item.put(226, "Prismarine Stairs")
                item.put(227, "Prismarine Brick Stairs")
                item.put(228, "Dark Prismarine Stairs")

                item.put(229, "Chiseled Red Sandstone")
                item.put(230, "Cut Red Sandstone")
                item.put(231, "Red Nether Bricks")

                // Only two shulker box texts exist in the flat table: the uncoloured "Shulker Box"
                // at 232 and "Light Gray Shulker Box" at 233. The other colours stored under outer
                // 219 to 234 have no flat index.
                item.put(232, "Shulker Box")
                item.put(233, "Light Gray Shulker Box")
                // Concrete and powder follow as two runs of sixteen, at 234 plus the wool variant
                // and 250 plus the wool variant.
                item.put(234, "White Concrete")
                item.put(235, "Orange Concrete")
                item.put(236, "Magenta Concrete")
                item.put(237, "Light Blue Concrete")
                item.put(238, "Yellow Concrete")
                item.put(239, "Lime Concrete")
                item.put(240, "Pink Concrete")
                item.put(241, "Gray Concrete")
                item.put(242, "Light Gray Concrete")
                item.put(243, "Cyan Concrete")
                item.put(244, "Purple Concrete")
                item.put(245, "Blue Concrete")
                item.put(246, "Brown Concrete")
                item.put(247, "Green Concrete")
                item.put(248, "Red Concrete")
                item.put(249, "Black Concrete")
                item.put(250, "White Concrete Powder")
                item.put(251, "Orange Concrete Powder")
                item.put(252, "Magenta Concrete Powder")
                item.put(253, "Light Blue Concrete Powder")
                item.put(254, "Yellow Concrete Powder")
                item.put(255, "Lime Concrete Powder")
                item.put(256, "Pink Concrete Powder")
                item.put(257, "Gray Concrete Powder")
                item.put(258, "Light Gray Concrete Powder")
                item.put(259, "Cyan Concrete Powder")
                item.put(260, "Purple Concrete Powder")
                item.put(261, "Blue Concrete Powder")
                item.put(262, "Brown Concrete Powder")
                item.put(263, "Green Concrete Powder")
                item.put(264, "Red Concrete Powder")
                item.put(265, "Black Concrete Powder")
                item.put(266, "Turtle Egg")
                // Coral comes in five runs: dead blocks 267 to 271, live blocks 272 to 276, plants
                // 277 to 281, fans 282 to 286 and dead fans 287 to 291, each in the order tube,
                // brain, bubble, fire, horn. So a dead block is its live block − 5, and a dead fan
                // is its live fan + 5. The dead plants at 440 to 444 use a different order, with
                // tube last.
                item.put(267, "Dead Tube Coral Block")
                item.put(268, "Dead Brain Coral Block")
                item.put(269, "Dead Bubble Coral Block")
                item.put(270, "Dead Fire Coral Block")
                item.put(271, "Dead Horn Coral Block")
                item.put(272, "Tube Coral Block")
                item.put(273, "Brain Coral Block")
                item.put(274, "Bubble Coral Block")
                item.put(275, "Fire Coral Block")
                item.put(276, "Horn Coral Block")
                item.put(277, "Tube Coral")
                item.put(278, "Brain Coral")
                item.put(279, "Bubble Coral")
                item.put(280, "Fire Coral")
                item.put(281, "Horn Coral")
                item.put(282, "Tube Coral Fan")
                item.put(283, "Brain Coral Fan")
                item.put(284, "Bubble Coral Fan")
                item.put(285, "Fire Coral Fan")
                item.put(286, "Horn Coral Fan")
                item.put(287, "Dead Tube Coral Fan")
                item.put(288, "Dead Brain Coral Fan")
                item.put(289, "Dead Bubble Coral Fan")
                item.put(290, "Dead Fire Coral Fan")
                item.put(291, "Dead Horn Coral Fan")
                item.put(292, "Blue Ice")
                item.put(293, "Conduit")
                item.put(294, "Oak Door")
                item.put(295, "Turtle Shell")
                item.put(296, "Scute")
                item.put(297, "Charcoal")
                item.put(298, "Enchanted Golden Apple")
                item.put(299, "Oak Boat")
                // Fish buckets run pufferfish, salmon, cod, tropical fish, which is not the raw
                // fish order at 307 to 310.
                item.put(300, "Bucket of Pufferfish")
                item.put(301, "Bucket of Salmon")
                item.put(302, "Bucket of Cod")
                item.put(303, "Bucket of Tropical Fish")
                item.put(304, "Sugar Cane")
                item.put(305, "Kelp")
                item.put(306, "Dried Kelp Block")
                item.put(307, "Raw Cod")
                item.put(308, "Raw Salmon")
                item.put(309, "Tropical Fish")
                item.put(310, "Pufferfish")
                item.put(311, "Cooked Cod")
                item.put(312, "Cooked Salmon")
                // Dyes sit at 313 plus the outer 351 variant, so "Bone Meal" (variant 15) is 328.
                item.put(313, "Ink Sac")
                item.put(314, "Rose Red")
                item.put(315, "Cactus Green")
                item.put(316, "Cocoa Beans")
                item.put(317, "Lapis Lazuli")
                item.put(318, "Purple Dye")
                item.put(319, "Cyan Dye")
                item.put(320, "Light Gray Dye")
                item.put(321, "Gray Dye")
                item.put(322, "Pink Dye")
                item.put(323, "Lime Dye")
                item.put(324, "Dandelion Yellow")
                item.put(325, "Light Blue Dye")
                item.put(326, "Magenta Dye")
                item.put(327, "Orange Dye")
                item.put(328, "Bone Meal")
                // Beds sit at 329 plus the wool variant, so red is 343.
                item.put(329, "White Bed")
                item.put(330, "Orange Bed")
                item.put(331, "Magenta Bed")
                item.put(332, "Light Blue Bed")
                item.put(333, "Yellow Bed")
                item.put(334, "Lime Bed")
                item.put(335, "Pink Bed")
                item.put(336, "Gray Bed")
                item.put(337, "Light Gray Bed")
                item.put(338, "Cyan Bed")
                item.put(339, "Purple Bed")
                item.put(340, "Blue Bed")
                item.put(341, "Brown Bed")
                item.put(342, "Green Bed")
                item.put(343, "Red Bed")
                item.put(344, "Black Bed")
                item.put(345, "Melon Slice")
                item.put(346, "Dried Kelp")
                item.put(347, "Glistering Melon Slice")
                // Spawn eggs from 348 to 398 are sorted alphabetically by text, from Bat to Zombie
                // Villager. Eggs added later are appended well after this run rather than
                // inserted, so alphabetical position does not give the index: "Cat Spawn Egg" is
                // 506, not between 349 and 350.
                item.put(348, "Bat Spawn Egg")
                item.put(349, "Blaze Spawn Egg")
                item.put(350, "Cave Spider Spawn Egg")
                item.put(351, "Chicken Spawn Egg")
                item.put(352, "Cod Spawn Egg")
                item.put(353, "Cow Spawn Egg")
                item.put(354, "Creeper Spawn Egg")
                item.put(355, "Dolphin Spawn Egg")
                item.put(356, "Donkey Spawn Egg")
                item.put(357, "Drowned Spawn Egg")
                item.put(358, "Elder Guardian Spawn Egg")
                item.put(359, "Enderman Spawn Egg")
                item.put(360, "Endermite Spawn Egg")
                item.put(361, "Evoker Spawn Egg")
                item.put(362, "Ghast Spawn Egg")
                item.put(363, "Guardian Spawn Egg")
                item.put(364, "Horse Spawn Egg")
                item.put(365, "Husk Spawn Egg")
                item.put(366, "Llama Spawn Egg")
                item.put(367, "Magma Cube Spawn Egg")
                item.put(368, "Mooshroom Spawn Egg")
                item.put(369, "Mule Spawn Egg")
                item.put(370, "Ocelot Spawn Egg")
                item.put(371, "Parrot Spawn Egg")
                item.put(372, "Phantom Spawn Egg")
                item.put(373, "Pig Spawn Egg")
                item.put(374, "Polar Bear Spawn Egg")
                item.put(375, "Pufferfish Spawn Egg")
                item.put(376, "Rabbit Spawn Egg")
                item.put(377, "Salmon Spawn Egg")
                item.put(378, "Sheep Spawn Egg")
                item.put(379, "Shulker Spawn Egg")
                item.put(380, "Silverfish Spawn Egg")
                item.put(381, "Skeleton Spawn Egg")
                item.put(382, "Skeleton Horse Spawn Egg")
                item.put(383, "Slime Spawn Egg")
                item.put(384, "Spider Spawn Egg")
                item.put(385, "Squid Spawn Egg")
                item.put(386, "Stray Spawn Egg")
                item.put(387, "Tropical Fish Spawn Egg")
                item.put(388, "Turtle Spawn Egg")
                item.put(389, "Vex Spawn Egg")
                item.put(390, "Villager Spawn Egg")
                item.put(391, "Vindicator Spawn Egg")
                item.put(392, "Witch Spawn Egg")
                item.put(393, "Wither Skeleton Spawn Egg")
                item.put(394, "Wolf Spawn Egg")
                item.put(395, "Zombie Spawn Egg")
                item.put(396, "Zombie Horse Spawn Egg")
                item.put(397, "Zombie Pigman Spawn Egg")
                item.put(398, "Zombie Villager Spawn Egg")
                item.put(399, "Skeleton Skull")
                item.put(400, "Wither Skeleton Skull")
                // "Player Head" at 401 stands where variant 3, "Mob Head (Human)", would fall
                // under the plain order; the later "Piglin Head" is at 843.
                item.put(401, "Player Head")
                item.put(402, "Zombie Head")
                item.put(403, "Creeper Head")
                item.put(404, "Dragon Head")
                item.put(405, "Firework Rocket")
                item.put(406, "Firework Star")
                // Banners sit at 407 plus the wool variant, so red is 421.
                item.put(407, "White Banner")
                item.put(408, "Orange Banner")
                item.put(409, "Magenta Banner")
                item.put(410, "Light Blue Banner")
                item.put(411, "Yellow Banner")
                item.put(412, "Lime Banner")
                item.put(413, "Pink Banner")
                item.put(414, "Gray Banner")
                item.put(415, "Light Gray Banner")
                item.put(416, "Cyan Banner")
                item.put(417, "Purple Banner")
                item.put(418, "Blue Banner")
                item.put(419, "Brown Banner")
                item.put(420, "Green Banner")
                item.put(421, "Red Banner")
                item.put(422, "Black Banner")
                item.put(423, "Debug Stick")
                // Discs 424 to 435 match outer 2256 to 2267 one for one, with identical text.
                item.put(424, "13 Disc")
                item.put(425, "Cat Disc")
                item.put(426, "Blocks Disc")
                item.put(427, "Chirp Disc")
                item.put(428, "Far Disc")
                item.put(429, "Mall Disc")
                item.put(430, "Mellohi Disc")
                item.put(431, "Stal Disc")
                item.put(432, "Strad Disc")
                item.put(433, "Ward Disc")
                item.put(434, "11 Disc")
                item.put(435, "Wait Disc")
                item.put(436, "Trident")
                item.put(437, "Phantom Membrane")
                item.put(438, "Nautilus Shell")
                item.put(439, "Heart of the Sea")
                item.put(440, "Dead Brain Coral")
                item.put(441, "Dead Bubble Coral")
                item.put(442, "Dead Fire Coral")
                item.put(443, "Dead Horn Coral")
                item.put(444, "Dead Tube Coral")
                item.put(445, "Cornflower")
                item.put(446, "Lily of the Valley")
                item.put(447, "Wither Rose")
                item.put(448, "Smooth Stone Slab")
                item.put(449, "Cut Sandstone Slab")
                item.put(450, "Cut Red Sandstone Slab")
                // Walls 451 to 462 follow no alphabetical order. The stair run 463 to 475 and the
                // slab run 476 to 488 list the same thirteen materials in the same order, so slab
                // index = stair index + 13; for example, "Granite Stairs" is 471 and "Granite
                // Slab" 484.
                item.put(451, "Brick Wall")
                item.put(452, "Prismarine Wall")
                item.put(453, "Red Sandstone Wall")
                item.put(454, "Mossy Stone Brick Wall")
                item.put(455, "Granite Wall")
                item.put(456, "Stone Brick Wall")
                item.put(457, "Nether Brick Wall")
                item.put(458, "Andesite Wall")
                item.put(459, "Red Nether Brick Wall")
                item.put(460, "Sandstone Wall")
                item.put(461, "End Stone Brick Wall")
                item.put(462, "Diorite Wall")
                item.put(463, "Polished Granite Stairs")
                item.put(464, "Smooth Red Sandstone Stairs")
                item.put(465, "Mossy Stone Brick Stairs")
                item.put(466, "Polished Diorite Stairs")
                item.put(467, "Mossy Cobblestone Stairs")
                item.put(468, "End Stone Brick Stairs")
                item.put(469, "Smooth Sandstone Stairs")
                item.put(470, "Smooth Quartz Stairs")
                item.put(471, "Granite Stairs")
                item.put(472, "Andesite Stairs")
                item.put(473, "Red Nether Brick Stairs")
                item.put(474, "Polished Andesite Stairs")
                item.put(475, "Diorite Stairs")
                item.put(476, "Polished Granite Slab")
                item.put(477, "Smooth Red Sandstone Slab")
                item.put(478, "Mossy Stone Brick Slab")
                item.put(479, "Polished Diorite Slab")
                item.put(480, "Mossy Cobblestone Slab")
                item.put(481, "End Stone Brick Slab")
                item.put(482, "Smooth Sandstone Slab")
                item.put(483, "Smooth Quartz Slab")
                item.put(484, "Granite Slab")
                item.put(485, "Andesite Slab")
                item.put(486, "Red Nether Brick Slab")
                item.put(487, "Polished Andesite Slab")
                item.put(488, "Diorite Slab")
                item.put(489, "Scaffolding")
                item.put(490, "Jigsaw Block")
                item.put(491, "Composter")
                // Signs sit at 492 plus the plank variant.
                item.put(492, "Oak Sign")
                item.put(493, "Spruce Sign")
                item.put(494, "Birch Sign")
                item.put(495, "Jungle Sign")
                item.put(496, "Acacia Sign")
                item.put(497, "Dark Oak Sign")
                item.put(498, "Bamboo")
                // The colour dyes at 499 to 505 run red, green, yellow, blue, brown, black, white.
                // The older names at 313 to 328 stay, so "Rose Red" and "Red Dye" are separate
                // indices.
                item.put(499, "Red Dye")
                item.put(500, "Green Dye")
                item.put(501, "Yellow Dye")
                item.put(502, "Blue Dye")
                item.put(503, "Brown Dye")
                item.put(504, "Black Dye")
                item.put(505, "White Dye")
                item.put(506, "Cat Spawn Egg")
                item.put(507, "Fox Spawn Egg")
                item.put(508, "Panda Spawn Egg")
                item.put(509, "Pillager Spawn Egg")
                item.put(510, "Ravager Spawn Egg")
                item.put(511, "Trader Llama Spawn Egg")
                item.put(512, "Wandering Trader Spawn Egg")
                item.put(513, "Leather Horse Armor")
                item.put(514, "Crossbow")
                item.put(515, "Suspicious Stew")
                item.put(516, "Loom")
                // "Banner Pattern" is stored with identical text at 517 to 521, 611, 983 and 984;
                // only 1037 and 1038 carry distinct pattern names. Text alone therefore cannot
                // pick out one of these indices.
                item.put(517, "Banner Pattern")
                item.put(518, "Banner Pattern")
                item.put(519, "Banner Pattern")
                item.put(520, "Banner Pattern")
                item.put(521, "Banner Pattern")
                item.put(522, "Barrel")
                item.put(523, "Smoker")
                item.put(524, "Blast Furnace")
                item.put(525, "Cartography Table")
                item.put(526, "Fletching Table")
                item.put(527, "Grindstone")
                item.put(528, "Lectern")
                item.put(529, "Smithing Table")
                item.put(530, "Stonecutter")
                item.put(531, "Bell")
                item.put(532, "Lantern")
                item.put(533, "Sweet Berries")
                item.put(534, "Campfire")
                item.put(535, "Bee Spawn Egg")
                item.put(536, "Honeycomb")
                item.put(537, "Bee Nest")
                item.put(538, "Beehive")
                item.put(539, "Honey Bottle")
                item.put(540, "Honey Block")
                // Crimson and warped entries come in pairs, crimson first. Single entries between
                // the pairs (545, 558 to 560, 565, 568 to 571, 574) shift where each pair starts,
                // so crimson is at 543 for planks but at 546 for stems.
                item.put(541, "Crimson Nylium")
                item.put(542, "Warped Nylium")
                item.put(543, "Crimson Planks")
                item.put(544, "Warped Planks")
                item.put(545, "Nether Gold Ore")
                item.put(546, "Crimson Stem")
                item.put(547, "Warped Stem")
                item.put(548, "Stripped Crimson Stem")
                item.put(549, "Stripped Warped Stem")
                item.put(550, "Stripped Crimson Hyphae")
                item.put(551, "Stripped Warped Hyphae")
                item.put(552, "Crimson Hyphae")
                item.put(553, "Warped Hyphae")
                item.put(554, "Crimson Fungus")
                item.put(555, "Warped Fungus")
                item.put(556, "Crimson Roots")
                item.put(557, "Warped Roots")
                item.put(558, "Nether Sprouts")
                item.put(559, "Weeping Vines")
                item.put(560, "Twisting Vines")
                item.put(561, "Crimson Slab")
                item.put(562, "Warped Slab")
                item.put(563, "Crimson Pressure Plate")
                item.put(564, "Warped Pressure Plate")
                item.put(565, "Polished Blackstone Pressure Plate")
                item.put(566, "Crimson Fence")
                item.put(567, "Warped Fence")
                item.put(568, "Soul Soil")
                item.put(569, "Basalt")
                item.put(570, "Polished Basalt")
                item.put(571, "Soul Torch")
                item.put(572, "Crimson Trapdoor")
                item.put(573, "Warped Trapdoor")
                item.put(574, "Chain")
                item.put(575, "Crimson Fence Gate")
                item.put(576, "Warped Fence Gate")
                item.put(577, "Cracked Nether Bricks")
                item.put(578, "Chiseled Nether Bricks")
                item.put(579, "Crimson Stairs")
                item.put(580, "Warped Stairs")
                item.put(581, "Blackstone Wall")
                item.put(582, "Polished Blackstone Wall")
                item.put(583, "Polished Blackstone Brick Wall")
                item.put(584, "Crimson Button")
                item.put(585, "Warped Button")
                item.put(586, "Polished Blackstone Button")
                item.put(587, "Quartz Bricks")
                item.put(588, "Warped Wart Block")
                item.put(589, "Crimson Door")
                item.put(590, "Warped Door")
                item.put(591, "Netherite Ingot")
                item.put(592, "Netherite Scrap")
                // Netherite tools run sword, shovel, pickaxe, axe, hoe (593 to 597), and its armor
                // runs helmet to boots (598 to 601). The copper tools and armor at 1117 to 1125
                // use the same order, so copper index = netherite index + 524.
                item.put(593, "Netherite Sword")
                item.put(594, "Netherite Shovel")
                item.put(595, "Netherite Pickaxe")
                item.put(596, "Netherite Axe")
                item.put(597, "Netherite Hoe")
                item.put(598, "Netherite Helmet")
                item.put(599, "Netherite Chestplate")
                item.put(600, "Netherite Leggings")
                item.put(601, "Netherite Boots")
                item.put(602, "Crimson Sign")
                item.put(603, "Warped Sign")
                item.put(604, "Hoglin Spawn Egg")
                item.put(605, "Piglin Spawn Egg")
                item.put(606, "Strider Spawn Egg")
                item.put(607, "Zoglin Spawn Egg")
                item.put(608, "Zombified Piglin Spawn Egg")
                item.put(609, "Warped Fungus on a Stick")
                // "Music Disc" is stored with identical text at ten indices: 610, 759, 803, 891,
                // 994 to 996, 1078, 1079 and 1200. Only 424 to 435 give distinct disc names.
                item.put(610, "Music Disc")
                item.put(611, "Banner Pattern")
                item.put(612, "Soul Lantern")
                item.put(613, "Soul Campfire")
                item.put(614, "Shroomlight")
                item.put(615, "Lodestone")
                item.put(616, "Block of Netherite")
                item.put(617, "Ancient Debris")
                item.put(618, "Target")
                item.put(619, "Crying Obsidian")
                item.put(620, "Blackstone")
                item.put(621, "Blackstone Slab")
                item.put(622, "Blackstone Stairs")
                item.put(623, "Gilded Blackstone")
                item.put(624, "Polished Blackstone")
                item.put(625, "Polished Blackstone Slab")
                item.put(626, "Polished Blackstone Stairs")
                item.put(627, "Chiseled Polished Blackstone")
                item.put(628, "Polished Blackstone Bricks")
                item.put(629, "Polished Blackstone Brick Slab")
                item.put(630, "Polished Blackstone Brick Stairs")
                item.put(631, "Cracked Polished Blackstone Bricks")
                item.put(632, "Respawn Anchor")
                item.put(633, "Piglin Brute Spawn Egg")

                item.put(634, "Deepslate")
                item.put(635, "Cobbled Deepslate")
                item.put(636, "Polished Deepslate")

                item.put(637, "Calcite")
                item.put(638, "Tuff")
                item.put(639, "Dripstone Block")
                item.put(640, "Rooted Dirt")

                // The deepslate ores run 641 to 649 with "Copper Ore" at 643 in the middle, so
                // they are not one contiguous run.
                item.put(641, "Deepslate Coal Ore")
                item.put(642, "Deepslate Iron Ore")
                item.put(643, "Copper Ore")
                item.put(644, "Deepslate Copper Ore")
                item.put(645, "Deepslate Gold Ore")
                item.put(646, "Deepslate Redstone Ore")
                item.put(647, "Deepslate Emerald Ore")
                item.put(648, "Deepslate Lapis Lazuli Ore")
                item.put(649, "Deepslate Diamond Ore")

                item.put(650, "Block of Raw Iron")
                item.put(651, "Block of Raw Copper")
                item.put(652, "Block of Raw Gold")

                item.put(653, "Block of Amethyst")
                item.put(654, "Budding Amethyst")
                // Copper comes in weathering runs of four, in the order plain, exposed, weathered,
                // oxidized: blocks start at 655, cut at 659, stairs at 663 and slabs at 667.
                item.put(655, "Block of Copper")
                item.put(656, "Exposed Copper")
                item.put(657, "Weathered Copper")
                item.put(658, "Oxidized Copper")

                item.put(659, "Cut Copper")
                item.put(660, "Exposed Cut Copper")
                item.put(661, "Weathered Cut Copper")
                item.put(662, "Oxidized Cut Copper")

                item.put(663, "Cut Copper Stairs")
                item.put(664, "Exposed Cut Copper Stairs")
                item.put(665, "Weathered Cut Copper Stairs")
                item.put(666, "Oxidized Cut Copper Stairs")

                item.put(667, "Cut Copper Slab")
                item.put(668, "Exposed Cut Copper Slab")
                item.put(669, "Weathered Cut Copper Slab")
                item.put(670, "Oxidized Cut Copper Slab")

                // The waxed runs repeat the four groups above sixteen places later, so waxed index
                // = unwaxed index + 16; for example, 669 is "Weathered Cut Copper Slab" and 685 is
                // "Waxed Weathered Cut Copper Slab".
                item.put(671, "Waxed Block of Copper")
                item.put(672, "Waxed Exposed Copper")
                item.put(673, "Waxed Weathered Copper")
                item.put(674, "Waxed Oxidized Copper")

                item.put(675, "Waxed Cut Copper")
                item.put(676, "Waxed Exposed Cut Copper")
                item.put(677, "Waxed Weathered Cut Copper")
                item.put(678, "Waxed Oxidized Cut Copper")

                item.put(679, "Waxed Cut Copper Stairs")
                item.put(680, "Waxed Exposed Cut Copper Stairs")
                item.put(681, "Waxed Weathered Cut Copper Stairs")
                item.put(682, "Waxed Oxidized Cut Copper Stairs")

                item.put(683, "Waxed Cut Copper Slab")
                item.put(684, "Waxed Exposed Cut Copper Slab")
                item.put(685, "Waxed Weathered Cut Copper Slab")
                item.put(686, "Waxed Oxidized Cut Copper Slab")

                item.put(687, "Azalea Leaves")
                item.put(688, "Flowering Azalea Leaves")

                item.put(689, "Tinted Glass")

                item.put(690, "Azalea")
                item.put(691, "Flowering Azalea")

                item.put(692, "Spore Blossom")

                item.put(693, "Moss Carpet")
                item.put(694, "Moss Block")
                item.put(695, "Hanging Roots")

                item.put(696, "Big Dripleaf")
                item.put(697, "Small Dripleaf")

                item.put(698, "Smooth Basalt")
                item.put(699, "Infested Deepslate")

                item.put(700, "Deepslate Bricks")
                item.put(701, "Cracked Deepslate Bricks")
                item.put(702, "Deepslate Tiles")
                item.put(703, "Cracked Deepslate Tiles")
                item.put(704, "Chiseled Deepslate")

                item.put(705, "Glow Lichen")
                // Deepslate shapes are grouped by shape, each with the material order cobbled,
                // polished, brick, tile: walls 706 to 709, stairs 712 to 715, slabs 716 to 719. So
                // stairs = wall + 6 and slab = wall + 10.
                item.put(706, "Cobbled Deepslate Wall")
                item.put(707, "Polished Deepslate Wall")
                item.put(708, "Deepslate Brick Wall")
                item.put(709, "Deepslate Tile Wall")
                item.put(710, "Light")

                item.put(711, "Dirt Path")
                item.put(712, "Cobbled Deepslate Stairs")
                item.put(713, "Polished Deepslate Stairs")
                item.put(714, "Deepslate Brick Stairs")
                item.put(715, "Deepslate Tile Stairs")

                item.put(716, "Cobbled Deepslate Slab")
                item.put(717, "Polished Deepslate Slab")
                item.put(718, "Deepslate Brick Slab")
                item.put(719, "Deepslate Tile Slab")

                item.put(720, "Lightning Rod")
                item.put(721, "Sculk Sensor")

                item.put(722, "Amethyst Shard")
                item.put(723, "Raw Iron")
                item.put(724, "Raw Copper")
                item.put(725, "Copper Ingot")
                item.put(726, "Raw Gold")
                item.put(727, "Powder Snow Bucket")
                item.put(728, "Bucket of Axolotl")
                item.put(729, "Bundle")
                item.put(730, "Spyglass")
                item.put(731, "Glow Ink Sac")

                item.put(732, "Axolotl Spawn Egg")
                item.put(733, "Glow Squid Spawn Egg")
                item.put(734, "Goat Spawn Egg")
                item.put(735, "Glow Item Frame")
                item.put(736, "Glow Berries")

                // "Candle" at 737 is uncoloured. Coloured candles sit at 738 plus the wool
                // variant, so red is 752.
                item.put(737, "Candle")
                item.put(738, "White Candle")
                item.put(739, "Orange Candle")
                item.put(740, "Magenta Candle")
                item.put(741, "Light Blue Candle")
                item.put(742, "Yellow Candle")
                item.put(743, "Lime Candle")
                item.put(744, "Pink Candle")
                item.put(745, "Gray Candle")
                item.put(746, "Light Gray Candle")
                item.put(747, "Cyan Candle")
                item.put(748, "Purple Candle")
                item.put(749, "Blue Candle")
                item.put(750, "Brown Candle")
                item.put(751, "Green Candle")
                item.put(752, "Red Candle")
                item.put(753, "Black Candle")

                item.put(754, "Small Amethyst Bud")
                item.put(755, "Medium Amethyst Bud")
                item.put(756, "Large Amethyst Bud")
                item.put(757, "Amethyst Cluster")

                item.put(758, "Pointed Dripstone")
                item.put(759, "Music Disc")

                item.put(760, "Mud")
                item.put(761, "Mangrove Planks")
                item.put(762, "Mangrove Propagule")
                item.put(763, "Mangrove Log")
                item.put(764, "Mangrove Roots")
                item.put(765, "Muddy Mangrove Roots")
                item.put(766, "Stripped Mangrove Log")
                item.put(767, "Stripped Mangrove Wood")
                item.put(768, "Mangrove Wood")
                item.put(769, "Mangrove Leaves")

                item.put(770, "Mangrove Slab")
                item.put(771, "Mud Brick Slab")
                item.put(772, "Mangrove Fence")

                item.put(773, "Packed Mud")
                item.put(774, "Mud Bricks")
                item.put(775, "Reinforced Deepslate")

                item.put(776, "Mud Brick Stairs")
                item.put(777, "Sculk")
                item.put(778, "Sculk Vein")
                item.put(779, "Sculk Catalyst")
                item.put(780, "Sculk Shrieker")

                item.put(781, "Mangrove Stairs")
                item.put(782, "Mud Brick Wall")

                item.put(783, "Mangrove Button")
                item.put(784, "Mangrove Pressure Plate")

                item.put(785, "Mangrove Door")
                item.put(786, "Mangrove Trapdoor")

                item.put(787, "Mangrove Fence Gate")

                // Chest boats sit at 788 plus the plank variant.
                item.put(788, "Oak Boat with Chest")
                item.put(789, "Spruce Boat with Chest")
                item.put(790, "Birch Boat with Chest")
                item.put(791, "Jungle Boat with Chest")
                item.put(792, "Acacia Boat with Chest")
                item.put(793, "Dark Oak Boat with Chest")
                item.put(794, "Mangrove Boat")
                item.put(795, "Mangrove Boat with Chest")

                item.put(796, "Mangrove Sign")
                item.put(797, "Bucket of Tadpole")
                item.put(798, "Recovery Compass")

                item.put(799, "Allay Spawn Egg")
                item.put(800, "Frog Spawn Egg")
                item.put(801, "Tadpole Spawn Egg")
                item.put(802, "Warden Spawn Egg")
                item.put(803, "Music Disc")
                item.put(804, "Disc Fragment")

                item.put(805, "Goat Horn")
                item.put(806, "Ochre Froglight")
                item.put(807, "Verdant Froglight")
                item.put(808, "Pearlescent Froglight")
                item.put(809, "Frogspawn")

                item.put(810, "Echo Shard")
                item.put(811, "Bamboo Planks")
                item.put(812, "Bamboo Mosaic")
                item.put(813, "Block of Stripped Bamboo")
                item.put(814, "Bamboo Slab")
                item.put(815, "Bamboo Mosaic Slab")
                item.put(816, "Chiseled Bookshelf")
                item.put(817, "Bamboo Fence")
                item.put(818, "Bamboo Stairs")
                item.put(819, "Bamboo Mosaic Stairs")
                item.put(820, "Bamboo Button")
                item.put(821, "Bamboo Pressure Plate")
                item.put(822, "Bamboo Door")
                item.put(823, "Bamboo Trapdoor")
                item.put(824, "Bamboo Fence Gate")

                item.put(825, "Bamboo Raft")
                item.put(826, "Bamboo Raft with Chest")

                item.put(827, "Bamboo Sign")
                // Hanging signs follow plank order at 828 to 833, then mangrove, bamboo, crimson
                // and warped at 834 to 837.
                item.put(828, "Oak Hanging Sign")
                item.put(829, "Spruce Hanging Sign")
                item.put(830, "Birch Hanging Sign")
                item.put(831, "Jungle Hanging Sign")
                item.put(832, "Acacia Hanging Sign")
                item.put(833, "Dark Oak Hanging Sign")
                item.put(834, "Mangrove Hanging Sign")
                item.put(835, "Bamboo Hanging Sign")
                item.put(836, "Crimson Hanging Sign")
                item.put(837, "Warped Hanging Sign")

                item.put(838, "Camel Spawn Egg")
                item.put(839, "Ender Dragon Spawn Egg")
                item.put(840, "Iron Golem Spawn Egg")
                item.put(841, "Snow Golem Spawn Egg")
                item.put(842, "Wither Spawn Egg")

                item.put(843, "Piglin Head")

                item.put(844, "Cherry Planks")
                item.put(845, "Cherry Sapling")
                item.put(846, "Suspicious Sand")
                item.put(847, "Cherry Log")
                item.put(848, "Stripped Cherry Log")
                item.put(849, "Stripped Cherry Wood")
                item.put(850, "Cherry Wood")
                item.put(851, "Cherry Leaves")
                item.put(852, "Torchflower")
                item.put(853, "Pink Petals")

                item.put(854, "Cherry Slab")
                item.put(855, "Decorated Pot")

                item.put(856, "Cherry Fence")
                item.put(857, "Cherry Stairs")
                item.put(858, "Cherry Button")
                item.put(859, "Cherry Pressure Plate")
                item.put(860, "Cherry Door")
                item.put(861, "Cherry Trapdoor")
                item.put(862, "Cherry Fence Gate")

                item.put(863, "Cherry Boat")
                item.put(864, "Cherry Boat with Chest")
                item.put(865, "Cherry Sign")
                item.put(866, "Cherry Hanging Sign")

                item.put(867, "Sniffer Spawn Egg")
                item.put(868, "Torchflower Seeds")
                item.put(869, "Brush")
                // "Smithing Template" repeats with identical text at 870 to 881, 892 to 896, 985
                // and 986.
                item.put(870, "Smithing Template")
                item.put(871, "Smithing Template")
                item.put(872, "Smithing Template")
                item.put(873, "Smithing Template")
                item.put(874, "Smithing Template")
                item.put(875, "Smithing Template")
                item.put(876, "Smithing Template")
                item.put(877, "Smithing Template")
                item.put(878, "Smithing Template")
                item.put(879, "Smithing Template")
                item.put(880, "Smithing Template")
                item.put(881, "Smithing Template")
                // These four use the spelling "Shard", while 897 to 916 use "Sherd", and each of
                // the four names also appears in the "Sherd" form. Matching on "Archer Pottery
                // Sherd" finds 898, never 882.
                item.put(882, "Archer Pottery Shard")
                item.put(883, "Prize Pottery Shard")
                item.put(884, "Arms Up Pottery Shard")
                item.put(885, "Skull Pottery Shard")
                item.put(886, "Suspicious Gravel")

                item.put(887, "Pitcher Plant")
                item.put(888, "Sniffer Egg")

                item.put(889, "Calibrated Sculk Sensor")

                item.put(890, "Pitcher Pod")
                item.put(891, "Music Disc")

                item.put(892, "Smithing Template")
                item.put(893, "Smithing Template")
                item.put(894, "Smithing Template")
                item.put(895, "Smithing Template")
                item.put(896, "Smithing Template")
                item.put(897, "Angler Pottery Sherd")
                item.put(898, "Archer Pottery Sherd")
                item.put(899, "Arms Up Pottery Sherd")
                item.put(900, "Blade Pottery Sherd")
                item.put(901, "Brewer Pottery Sherd")
                item.put(902, "Burn Pottery Sherd")
                item.put(903, "Danger Pottery Sherd")
                item.put(904, "Explorer Pottery Sherd")
                item.put(905, "Friend Pottery Sherd")
                item.put(906, "Heart Pottery Sherd")
                item.put(907, "Heartbreak Pottery Sherd")
                item.put(908, "Howl Pottery Sherd")
                item.put(909, "Miner Pottery Sherd")
                item.put(910, "Mourner Pottery Sherd")
                item.put(911, "Plenty Pottery Sherd")
                item.put(912, "Prize Pottery Sherd")
                item.put(913, "Sheaf Pottery Sherd")
                item.put(914, "Shelter Pottery Sherd")
                item.put(915, "Skull Pottery Sherd")
                item.put(916, "Snort Pottery Sherd")
                item.put(917, "Tuff Slab")
                item.put(918, "Tuff Stairs")
                item.put(919, "Tuff Wall")

                item.put(920, "Chiseled Tuff")
                item.put(921, "Polished Tuff")
                item.put(922, "Polished Tuff Slab")
                item.put(923, "Polished Tuff Stairs")
                item.put(924, "Polished Tuff Wall")
                item.put(925, "Tuff Bricks")
                item.put(926, "Tuff Brick Slab")
                item.put(927, "Tuff Brick Stairs")
                item.put(928, "Tuff Brick Wall")
                item.put(929, "Chiseled Tuff Bricks")

                // From here on, copper families come as an unwaxed four followed by a waxed four,
                // so waxed = unwaxed + 4. Examples are chiseled 930/934, doors 939/943, trapdoors
                // 947/951, grates 957/961 and bulbs 965/969, and later bars, chains, lanterns,
                // chests and statues.
                item.put(930, "Chiseled Copper")
                item.put(931, "Exposed Chiseled Copper")
                item.put(932, "Weathered Chiseled Copper")
                item.put(933, "Oxidized Chiseled Copper")

                item.put(934, "Waxed Chiseled Copper")
                item.put(935, "Waxed Exposed Chiseled Copper")
                item.put(936, "Waxed Weathered Chiseled Copper")
                item.put(937, "Waxed Oxidized Chiseled Copper")

                item.put(938, "Short Grass")

                item.put(939, "Copper Door")
                item.put(940, "Exposed Copper Door")
                item.put(941, "Weathered Copper Door")
                item.put(942, "Oxidized Copper Door")

                item.put(943, "Waxed Copper Door")
                item.put(944, "Waxed Exposed Copper Door")
                item.put(945, "Waxed Weathered Copper Door")
                item.put(946, "Waxed Oxidized Copper Door")

                item.put(947, "Copper Trapdoor")
                item.put(948, "Exposed Copper Trapdoor")
                item.put(949, "Weathered Copper Trapdoor")
                item.put(950, "Oxidized Copper Trapdoor")

                item.put(951, "Waxed Copper Trapdoor")
                item.put(952, "Waxed Exposed Copper Trapdoor")
                item.put(953, "Waxed Weathered Copper Trapdoor")
                item.put(954, "Waxed Oxidized Copper Trapdoor")

                item.put(955, "Crafter")
                item.put(956, "Breeze Spawn Egg")

                item.put(957, "Copper Grate")
                item.put(958, "Exposed Copper Grate")
                item.put(959, "Weathered Copper Grate")
                item.put(960, "Oxidized Copper Grate")

                item.put(961, "Waxed Copper Grate")
                item.put(962, "Waxed Exposed Copper Grate")
                item.put(963, "Waxed Weathered Copper Grate")
                item.put(964, "Waxed Oxidized Copper Grate")

                item.put(965, "Copper Bulb")
                item.put(966, "Exposed Copper Bulb")
                item.put(967, "Weathered Copper Bulb")
                item.put(968, "Oxidized Copper Bulb")

                item.put(969, "Waxed Copper Bulb")
                item.put(970, "Waxed Exposed Copper Bulb")
                item.put(971, "Waxed Weathered Copper Bulb")
                item.put(972, "Waxed Oxidized Copper Bulb")

                item.put(973, "Trial Spawner")
                item.put(974, "Trial Key")

                item.put(975, "Heavy Core")

                item.put(976, "Turtle Scute")
                item.put(977, "Armadillo Scute")
                item.put(978, "Wolf Armor")

                item.put(979, "Armadillo Spawn Egg")
                item.put(980, "Bogged Spawn Egg")
                item.put(981, "Wind Charge")
                item.put(982, "Mace")

                item.put(983, "Banner Pattern")
                item.put(984, "Banner Pattern")
                item.put(985, "Smithing Template")
                item.put(986, "Smithing Template")
                item.put(987, "Flow Pottery Sherd")
                item.put(988, "Guster Pottery Sherd")
                item.put(989, "Scrape Pottery Sherd")

                item.put(990, "Ominous Trial Key")
                item.put(991, "Vault")

                item.put(992, "Ominous Bottle")
                item.put(993, "Breeze Rod")
                item.put(994, "Music Disc")
                item.put(995, "Music Disc")
                item.put(996, "Music Disc")

                item.put(997, "Pale Oak Planks")
                item.put(998, "Pale Oak Sapling")
                item.put(999, "Pale Oak Log")
                item.put(1000, "Stripped Pale Oak Log")
                item.put(1001, "Stripped Pale Oak Wood")
                item.put(1002, "Pale Oak Wood")
                item.put(1003, "Pale Oak Leaves")

                item.put(1004, "Pale Moss Carpet")
                item.put(1005, "Pale Hanging Moss")
                item.put(1006, "Pale Moss Block")

                item.put(1007, "Pale Oak Slab")

                item.put(1008, "Creaking Heart")

                item.put(1009, "Pale Oak Fence")
                item.put(1010, "Pale Oak Stairs")

                item.put(1011, "Pale Oak Button")
                item.put(1012, "Pale Oak Pressure Plate")

                item.put(1013, "Pale Oak Door")
                item.put(1014, "Pale Oak Trapdoor")
                item.put(1015, "Pale Oak Fence Gate")

                item.put(1016, "Pale Oak Boat")
                item.put(1017, "Pale Oak Boat with Chest")

                item.put(1018, "Pale Oak Sign")
                item.put(1019, "Pale Oak Hanging Sign")

                // Coloured bundles sit at 1020 plus the wool variant; the plain "Bundle" is at
                // 729.
                item.put(1020, "White Bundle")
                item.put(1021, "Orange Bundle")
                item.put(1022, "Magenta Bundle")
                item.put(1023, "Light Blue Bundle")
                item.put(1024, "Yellow Bundle")
                item.put(1025, "Lime Bundle")
                item.put(1026, "Pink Bundle")
                item.put(1027, "Gray Bundle")
                item.put(1028, "Light Gray Bundle")
                item.put(1029, "Cyan Bundle")
                item.put(1030, "Purple Bundle")
                item.put(1031, "Blue Bundle")
                item.put(1032, "Brown Bundle")
                item.put(1033, "Green Bundle")
                item.put(1034, "Red Bundle")
                item.put(1035, "Black Bundle")

                item.put(1036, "Creaking Spawn Egg")

                item.put(1037, "Field Masoned Banner Pattern")
                item.put(1038, "Bordure Indented Banner Pattern")

                item.put(1039, "Open Eyeblossom")
                item.put(1040, "Closed Eyeblossom")

                item.put(1041, "Resin Clump")
                item.put(1042, "Block of Resin")
                item.put(1043, "Resin Bricks")
                item.put(1044, "Resin Brick Stairs")
                item.put(1045, "Resin Brick Slab")
                item.put(1046, "Resin Brick Wall")
                item.put(1047, "Chiseled Resin Bricks")
                item.put(1048, "Resin Brick")

                item.put(1049, "Bush")
                item.put(1050, "Firefly Bush")

                item.put(1051, "Short Dry Grass")
                item.put(1052, "Tall Dry Grass")
                item.put(1053, "Wildflowers")
                item.put(1054, "Leaf Litter")
                item.put(1055, "Cactus Flower")

                item.put(1056, "Test Block")
                item.put(1057, "Test Instance Block")

                item.put(1058, "Blue Egg")
                item.put(1059, "Brown Egg")
                item.put(1060, "Dried Ghast")

                // Harnesses sit at 1061 plus the wool variant, so red is 1075.
                item.put(1061, "White Harness")
                item.put(1062, "Orange Harness")
                item.put(1063, "Magenta Harness")
                item.put(1064, "Light Blue Harness")
                item.put(1065, "Yellow Harness")
                item.put(1066, "Lime Harness")
                item.put(1067, "Pink Harness")
                item.put(1068, "Gray Harness")
                item.put(1069, "Light Gray Harness")
                item.put(1070, "Cyan Harness")
                item.put(1071, "Purple Harness")
                item.put(1072, "Blue Harness")
                item.put(1073, "Brown Harness")
                item.put(1074, "Green Harness")
                item.put(1075, "Red Harness")
                item.put(1076, "Black Harness")

                item.put(1077, "Happy Ghast Spawn Egg")

                item.put(1078, "Music Disc")
                item.put(1079, "Music Disc")

                // Shelves are sorted alphabetically by text, not in plank order: "Acacia Shelf" is
                // 1080 and "Oak Shelf" 1088, while "Poplar Shelf" stands apart at 1246.
                item.put(1080, "Acacia Shelf")
                item.put(1081, "Bamboo Shelf")
                item.put(1082, "Birch Shelf")
                item.put(1083, "Cherry Shelf")
                item.put(1084, "Crimson Shelf")
                item.put(1085, "Dark Oak Shelf")
                item.put(1086, "Jungle Shelf")
                item.put(1087, "Mangrove Shelf")
                item.put(1088, "Oak Shelf")
                item.put(1089, "Pale Oak Shelf")
                item.put(1090, "Spruce Shelf")
                item.put(1091, "Warped Shelf")

                item.put(1092, "Copper Torch")

                item.put(1093, "Copper Bars")
                item.put(1094, "Exposed Copper Bars")
                item.put(1095, "Weathered Copper Bars")
                item.put(1096, "Oxidized Copper Bars")

                item.put(1097, "Waxed Copper Bars")
                item.put(1098, "Waxed Exposed Copper Bars")
                item.put(1099, "Waxed Weathered Copper Bars")
                item.put(1100, "Waxed Oxidized Copper Bars")

                item.put(1101, "Iron Chain")

                item.put(1102, "Copper Chain")
                item.put(1103, "Exposed Copper Chain")
                item.put(1104, "Weathered Copper Chain")
                item.put(1105, "Oxidized Copper Chain")

                item.put(1106, "Waxed Copper Chain")
                item.put(1107, "Waxed Exposed Copper Chain")
                item.put(1108, "Waxed Weathered Copper Chain")
                item.put(1109, "Waxed Oxidized Copper Chain")

                // Lightning rods break the copper pattern. The plain rod is 720, only exposed to
                // oxidized follow here (1110 to 1112), and the waxed run 1113 to 1116 starts with
                // the plain waxed rod. So waxed = unwaxed + 4 holds only for the three weathered
                // stages.
                item.put(1110, "Exposed Lightning Rod")
                item.put(1111, "Weathered Lightning Rod")
                item.put(1112, "Oxidized Lightning Rod")

                item.put(1113, "Waxed Lightning Rod")
                item.put(1114, "Waxed Exposed Lightning Rod")
                item.put(1115, "Waxed Weathered Lightning Rod")
                item.put(1116, "Waxed Oxidized Lightning Rod")

                item.put(1117, "Copper Sword")
                item.put(1118, "Copper Shovel")
                item.put(1119, "Copper Pickaxe")
                item.put(1120, "Copper Axe")
                item.put(1121, "Copper Hoe")

                item.put(1122, "Copper Helmet")
                item.put(1123, "Copper Chestplate")
                item.put(1124, "Copper Leggings")
                item.put(1125, "Copper Boots")

                item.put(1126, "Copper Golem Spawn Egg")
                item.put(1127, "Copper Horse Armor")
                item.put(1128, "Copper Nugget")

                item.put(1129, "Copper Lantern")
                item.put(1130, "Exposed Copper Lantern")
                item.put(1131, "Weathered Copper Lantern")
                item.put(1132, "Oxidized Copper Lantern")

                item.put(1133, "Waxed Copper Lantern")
                item.put(1134, "Waxed Exposed Copper Lantern")
                item.put(1135, "Waxed Weathered Copper Lantern")
                item.put(1136, "Waxed Oxidized Copper Lantern")

                item.put(1137, "Copper Chest")
                item.put(1138, "Exposed Copper Chest")
                item.put(1139, "Weathered Copper Chest")
                item.put(1140, "Oxidized Copper Chest")

                item.put(1141, "Waxed Copper Chest")
                item.put(1142, "Waxed Exposed Copper Chest")
                item.put(1143, "Waxed Weathered Copper Chest")
                item.put(1144, "Waxed Oxidized Copper Chest")

                item.put(1145, "Copper Golem Statue")
                item.put(1146, "Exposed Copper Golem Statue")
                item.put(1147, "Weathered Copper Golem Statue")
                item.put(1148, "Oxidized Copper Golem Statue")

                item.put(1149, "Waxed Copper Golem Statue")
                item.put(1150, "Waxed Exposed Copper Golem Statue")
                item.put(1151, "Waxed Weathered Copper Golem Statue")
                item.put(1152, "Waxed Oxidized Copper Golem Statue")

                item.put(1153, "Golden Dandelion")

                item.put(1154, "Nautilus Spawn Egg")
                item.put(1155, "Camel Husk Spawn Egg")
                item.put(1156, "Parched Spawn Egg")
                item.put(1157, "Zombie Nautilus Spawn Egg")

                item.put(1158, "Netherite Horse Armor")

                // Spears run wooden, stone, copper, iron, golden, diamond, netherite, from 1159 to
                // 1165.
                item.put(1159, "Wooden Spear")
                item.put(1160, "Stone Spear")
                item.put(1161, "Copper Spear")
                item.put(1162, "Iron Spear")
                item.put(1163, "Golden Spear")
                item.put(1164, "Diamond Spear")
                item.put(1165, "Netherite Spear")

                // Nautilus armor puts copper last, at 1170, whereas among the spears copper is
                // third.
                item.put(1166, "Iron Nautilus Armor")
                item.put(1167, "Golden Nautilus Armor")
                item.put(1168, "Diamond Nautilus Armor")
                item.put(1169, "Netherite Nautilus Armor")
                item.put(1170, "Copper Nautilus Armor")

                item.put(1171, "Sulfur")
                item.put(1172, "Potent Sulfur")

                item.put(1173, "Sulfur Slab")
                item.put(1174, "Sulfur Stairs")
                item.put(1175, "Sulfur Wall")

                item.put(1176, "Polished Sulfur")
                item.put(1177, "Polished Sulfur Slab")
                item.put(1178, "Polished Sulfur Stairs")
                item.put(1179, "Polished Sulfur Wall")

                item.put(1180, "Sulfur Bricks")
                item.put(1181, "Sulfur Brick Slab")
                item.put(1182, "Sulfur Brick Stairs")
                item.put(1183, "Sulfur Brick Wall")
                item.put(1184, "Chiseled Sulfur")

                // Cinnabar mirrors sulfur from the slab onward: index = sulfur index + 13, so 1173
                // "Sulfur Slab" pairs with 1186 "Cinnabar Slab" and 1184 with 1197. The base
                // blocks differ by 14 instead, because "Potent Sulfur" sits at 1172.
                item.put(1185, "Cinnabar")
                item.put(1186, "Cinnabar Slab")
                item.put(1187, "Cinnabar Stairs")
                item.put(1188, "Cinnabar Wall")

                item.put(1189, "Polished Cinnabar")
                item.put(1190, "Polished Cinnabar Slab")
                item.put(1191, "Polished Cinnabar Stairs")
                item.put(1192, "Polished Cinnabar Wall")

                item.put(1193, "Cinnabar Bricks")
                item.put(1194, "Cinnabar Brick Slab")
                item.put(1195, "Cinnabar Brick Stairs")
                item.put(1196, "Cinnabar Brick Wall")
                item.put(1197, "Chiseled Cinnabar")

                item.put(1198, "Bucket of Sulfur Cube")

                item.put(1199, "Sulfur Cube Spawn Egg")

                item.put(1200, "Music Disc")
                item.put(1201, "Sulfur Spike")

                item.put(1202, "Poplar Planks")
                item.put(1203, "Poplar Sapling")
                item.put(1204, "Poplar Log")
                item.put(1205, "Stripped Poplar Log")
                item.put(1206, "Stripped Poplar Wood")
                item.put(1207, "Poplar Wood")
                item.put(1208, "Red Poplar Leaves")
                item.put(1209, "Orange Poplar Leaves")
                item.put(1210, "Yellow Poplar Leaves")

                item.put(1211, "Red Shrub")

                // Wool stairs sit at 1212 plus the wool variant, and wool slabs follow at 1228
                // plus the wool variant.
                item.put(1212, "White Wool Stairs")
                item.put(1213, "Orange Wool Stairs")
                item.put(1214, "Magenta Wool Stairs")
                item.put(1215, "Light Blue Wool Stairs")
                item.put(1216, "Yellow Wool Stairs")
                item.put(1217, "Lime Wool Stairs")
                item.put(1218, "Pink Wool Stairs")
                item.put(1219, "Gray Wool Stairs")
                item.put(1220, "Light Gray Wool Stairs")
                item.put(1221, "Cyan Wool Stairs")
                item.put(1222, "Purple Wool Stairs")
                item.put(1223, "Blue Wool Stairs")
                item.put(1224, "Brown Wool Stairs")
                item.put(1225, "Green Wool Stairs")
                item.put(1226, "Red Wool Stairs")
                item.put(1227, "Black Wool Stairs")

                item.put(1228, "White Wool Slab")
                item.put(1229, "Orange Wool Slab")
                item.put(1230, "Magenta Wool Slab")
                item.put(1231, "Light Blue Wool Slab")
                item.put(1232, "Yellow Wool Slab")
                item.put(1233, "Lime Wool Slab")
                item.put(1234, "Pink Wool Slab")
                item.put(1235, "Gray Wool Slab")
                item.put(1236, "Light Gray Wool Slab")
                item.put(1237, "Cyan Wool Slab")
                item.put(1238, "Purple Wool Slab")
                item.put(1239, "Blue Wool Slab")
                item.put(1240, "Brown Wool Slab")
                item.put(1241, "Green Wool Slab")
                item.put(1242, "Red Wool Slab")
                item.put(1243, "Black Wool Slab")

                item.put(1244, "Shelf Mushroom")

                item.put(1245, "Poplar Slab")
                item.put(1246, "Poplar Shelf")
                item.put(1247, "Poplar Fence")
                item.put(1248, "Poplar Stairs")
                // Concrete stairs sit at 1249 plus the wool variant and concrete slabs at 1265
                // plus the wool variant. Poplar entries bracket these runs at 1245 to 1248 and
                // 1281 to 1289.
                item.put(1249, "White Concrete Stairs")
                item.put(1250, "Orange Concrete Stairs")
                item.put(1251, "Magenta Concrete Stairs")
                item.put(1252, "Light Blue Concrete Stairs")
                item.put(1253, "Yellow Concrete Stairs")
                item.put(1254, "Lime Concrete Stairs")
                item.put(1255, "Pink Concrete Stairs")
                item.put(1256, "Gray Concrete Stairs")
                item.put(1257, "Light Gray Concrete Stairs")
                item.put(1258, "Cyan Concrete Stairs")
                item.put(1259, "Purple Concrete Stairs")
                item.put(1260, "Blue Concrete Stairs")
                item.put(1261, "Brown Concrete Stairs")
                item.put(1262, "Green Concrete Stairs")
                item.put(1263, "Red Concrete Stairs")
                item.put(1264, "Black Concrete Stairs")
                item.put(1265, "White Concrete Slab")
                item.put(1266, "Orange Concrete Slab")
                item.put(1267, "Magenta Concrete Slab")
                item.put(1268, "Light Blue Concrete Slab")
                item.put(1269, "Yellow Concrete Slab")
                item.put(1270, "Lime Concrete Slab")
                item.put(1271, "Pink Concrete Slab")
                item.put(1272, "Gray Concrete Slab")
                item.put(1273, "Light Gray Concrete Slab")
                item.put(1274, "Cyan Concrete Slab")
                item.put(1275, "Purple Concrete Slab")
                item.put(1276, "Blue Concrete Slab")
                item.put(1277, "Brown Concrete Slab")
                item.put(1278, "Green Concrete Slab")
                item.put(1279, "Red Concrete Slab")
                item.put(1280, "Black Concrete Slab")
                item.put(1281, "Poplar Button")
                item.put(1282, "Poplar Pressure Plate")
                item.put(1283, "Poplar Door")
                item.put(1284, "Poplar Trapdoor")
                item.put(1285, "Poplar Fence Gate")
                item.put(1286, "Poplar Boat")
                item.put(1287, "Poplar Boat with Chest")
                item.put(1288, "Poplar Sign")
                item.put(1289, "Poplar Hanging Sign")

                // Cushions sit at 1290 plus the wool variant, so red is 1304.
                item.put(1290, "White Cushion")
                item.put(1291, "Orange Cushion")
                item.put(1292, "Magenta Cushion")
                item.put(1293, "Light Blue Cushion")
                item.put(1294, "Yellow Cushion")
                item.put(1295, "Lime Cushion")
                item.put(1296, "Pink Cushion")
                item.put(1297, "Gray Cushion")
                item.put(1298, "Light Gray Cushion")
                item.put(1299, "Cyan Cushion")
                item.put(1300, "Purple Cushion")
                item.put(1301, "Blue Cushion")
                item.put(1302, "Brown Cushion")
                item.put(1303, "Green Cushion")
                item.put(1304, "Red Cushion")
                item.put(1305, "Black Cushion")

                item.put(1306, "Straw Bed")

                // Sixteen map names fill 1307 to 1322, and 1322 is the last index in the flat
                // table.
                item.put(1307, "Ocean Monument Map")
                item.put(1308, "Woodland Mansion Map")
                item.put(1309, "Buried Trial Chambers Map")
                item.put(1310, "Jungle Pyramid Map")
                item.put(1311, "Swamp Hut Map")
                item.put(1312, "Desert Village Map")
                item.put(1313, "Plains Village Map")
                item.put(1314, "Savanna Village Map")
                item.put(1315, "Snowy Village Map")
                item.put(1316, "Taiga Village Map")
                item.put(1317, "Buried Treasure Map")
                item.put(1318, "Buried Ancient City Map")
                item.put(1319, "Buried Mineshaft Map")
                item.put(1320, "Desert Pyramid Map")
                item.put(1321, "Abandoned Camp Map")
                item.put(1322, "Warm Ocean Ruins Map")

                // The flat table is stored under 65535, well above every other outer key (the
                // largest of which is 2267). Any code that walks all outer keys meets it as one
                // more id whose inner keys are indices rather than variants.
                items.put(65535, item)
                // The flag is set only after the final put, so no read can skip the build while
                // the table is half filled. An exception before this line leaves it false.
                initialized = true
            }
            // The table is returned by reference on every read, so all callers share one table,
            // and anything a caller puts into it is seen by later readers.
            items
        }
}
