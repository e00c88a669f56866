import java.util.Vector;

/**
 * Bag, equipment and skill menus.
 */
public class BagScreen {
    static final int SECTION_COUNT = 5;
    static final byte ROWS_PER_PAGE = 3;
    static int panelOffsetX = 140;
    static int panelOffsetY = 60;
    static byte[] slotOrder = {0, 1, 2, 3, 4, 6, 5};
    static byte[] tabOrder = {0, 1, 2, 3};
    static byte[] tabIconIds = {87, 88, 89, 90};
    static int memberCursor;
    static int scrollOffset = 0;
    static int category = -1;
    static byte[] categoryKinds = {1, 0, 2, 3};
    static int artifactCursor;
    static int optionCursor = 0;
    static int selectedSlot = -1;
    static int listCursor = 0;
    static int pageIndex = 0;
    static String[] infoLines;
    static boolean infoVisible;
    static int scrollY;
    static int scrollMax;
    static int frameCounter;
    static int animationTick;
    static byte tabIndex = 0;
    static boolean confirming;
    static byte pageStep = 1;
    static int visibleRows = 4;
    static final byte NONE = 0;
    static Vector bagEntries;
    static short[] itemIndices;
    static short[] artifactIndices;
    static int entryCount;
    static int highlightColor = 12944203;
    static final byte LINE_HEIGHT = 20;
    static final byte ARTIFACT_TYPE = 17;
    static int messageTimer = 0;
    static byte columns = 4;
    static final byte OPTION_COUNT = 2;
    static final byte MAX_MEMBERS = 5;
    static String[] menuLabels;
    static final byte BORDER_WIDTH = 2;

    /** Touch handler for choosing the party member that receives an item or artifact. */
    static void touchEquipTarget(int x, int y) {
        // Tapping the highlighted member row again confirms, the same as the confirm key; tapping
        // any other row only moves the cursor there.
        int length = GameData.party.length;
        int[] rect = {281, 110, 77, length * 30};
        if (Ui.hit(rect, x, y)) {
            int index = Ui.cellAt(rect, x, y, 77, 31);
            if (memberCursor == index) {
                keyEquipTarget(-5);
            } else {
                memberCursor = index;
            }
        }
        // This runs whether or not the list was hit, so the shared screen controls still get every
        // touch.
        Screen.touchCommon(x, y);
    }

    /**
     * Key codes: -7 cancels, -5 and -6 confirm, -1 moves up and -2 moves down. Both moves wrap
     * around the party.
     */
    static void keyEquipTarget(int key) {
        int length = GameData.party.length;
        switch (key) {
            case -7:
                // On cancel the cursor resets and the screen goes back to the state the picker was
                // opened from: 63 returns to 70 and 79 returns to 36.
                memberCursor = 0;
                switch (Screen.subState) {
                    case 63:
                        Screen.setState((byte) 70);
                        return;
                    case 79:
                        Screen.setState((byte) 36);
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
                {
                    Hero hero = GameData.heroes[GameData.party[memberCursor]];
                    switch (Screen.subState) {
                        case 63:
                            {
                                // The cursor can sit past the end of an emptied list, so
                                // confirming then does nothing.
                                if (listCursor >= itemIndices.length) {
                                    return;
                                }
                                short[] entry = (short[]) bagEntries.elementAt(itemIndices[listCursor]);
                                // Sub-state 63 equips nothing. It only fills the info lines with
                                // the stat changes and moves on to state 81.
                                compareWithEquipped(hero, GameData.items[GameData.itemIndex(entry[1])]);
                                Screen.setState((byte) 81);
                                break;
                            }
                        case 79:
                            {
                                if (artifactCursor >= artifactIndices.length) {
                                    return;
                                }
                                short[] entry = (short[]) bagEntries.elementAt(artifactIndices[artifactCursor]);
                                // The equipment slot comes from the item's type. The bag position
                                // in artifactIndices tells equipSlot which entry to take.
                                GameData.equipSlot(hero, Item.slotOf(GameData.items[GameData.itemIndex(entry[1])].type),
                                        artifactIndices[artifactCursor]);
                                // Equipping changes the bag, so both lists are rebuilt before the
                                // info is reloaded. Otherwise loadArtifactInfo would read stale
                                // bag positions.
                                rebuildItemList(GameData.bag, GameData.entriesOfKind(1, (byte) 17), true);
                                rebuildArtifactList(GameData.bag, GameData.entriesOfTypes(new byte[]{17}), true);
                                loadArtifactInfo(artifactCursor);
                                Screen.setState((byte) 36);
                                memberCursor = 0;
                                break;
                            }
                        default:
                            break;
                    }
                    // Runs after either sub-state once a member is confirmed, so the hero's
                    // derived stats follow any equipment change.
                    hero.recalculate();
                    break;
                }
            case -2:
                // Wraps from the last member back to the first. For example, with 3 members the
                // cursor goes 2 -> 0.
                memberCursor = memberCursor == length - 1 ? 0 : ++memberCursor;
                break;
            case -1:
                // Wraps from the first member to the last. For example, with 3 members the cursor
                // goes 0 -> 2.
                memberCursor = memberCursor == 0 ? length - 1 : --memberCursor;
                break;
            default:
                break;
        }
    }

    static void touchUseTarget(int x, int y) {
        // The area is 84 px high with 31 px rows, so it takes taps on up to three member rows.
        int[] rect = {281, 110, 77, 84};
        if (Ui.hit(rect, x, y)) {
            int index = Ui.cellAt(rect, x, y, 77, 31);
            if (memberCursor == index) {
                keyUseTarget(-5);
            } else {
                memberCursor = index;
            }
        }
        Screen.touchCommon(x, y);
    }

    /** Uses the selected bag item on the chosen party member, if it can be used on them. */
    static void keyUseTarget(int key) {
        int length = GameData.party.length;
        switch (key) {
            case -7:
                // Cancel always returns to the bag list, state 60.
                memberCursor = 0;
                Screen.setState((byte) 60);
                break;
            case -6:
            case -5:
                {
                    // No item list has been built yet, so there is nothing to use.
                    if (itemIndices == null) {
                        return;
                    }
                    short[] entry = (short[]) bagEntries.elementAt(itemIndices[listCursor]);
                    // The item is applied, and a unit removed, only when canUse allows it for this
                    // member. Otherwise the key is ignored and the picker stays open.
                    if (GameData.canUse((byte) GameData.party[memberCursor], entry)) {
                        // scope 3 applies the item to the whole party
                        if ((GameData.itemDefs[entry[1]].scope == 3 ? -1 : 0) == -1) {
                            for (int member = 0; member < length; member++) {
                                GameData.applyItem(entry, GameData.heroes[GameData.party[member]]);
                            }
                        } else {
                            GameData.applyItem(entry, GameData.heroes[GameData.party[memberCursor]]);
                        }
                        // One unit is removed only after the effect has been applied, whether it
                        // went to one member or to the whole party.
                        GameData.removeEntry(itemIndices[listCursor], 1);
                        // The list is rebuilt with the same filter that produced it, so
                        // itemIndices again match bag positions after the removal.
                        switch (category) {
                            case 1:
                                rebuildItemList(GameData.bag, GameData.entriesOfKind(0, ItemKinds.RESTORATIVE), false);
                                break;
                            case 2:
                                rebuildItemList(GameData.bag, GameData.entriesOfKind(0, ItemKinds.TONIC), false);
                                break;
                            case 3:
                                rebuildItemList(GameData.bag, GameData.entriesOfKind(0, ItemKinds.ELIXIR), false);
                                break;
                            default:
                                rebuildItemList(GameData.bag, GameData.entriesOfCategory(categoryKinds[category]), false);
                                break;
                        }
                        // This comes after the rebuild, because the list may now be shorter than
                        // the old cursor.
                        refreshItemCursor();
                        memberCursor = 0;
                        Screen.setState((byte) 60);
                    }
                    break;
                }
            case -2:
                memberCursor = memberCursor == length - 1 ? 0 : ++memberCursor;
                break;
            case -1:
                memberCursor = memberCursor == 0 ? length - 1 : --memberCursor;
                break;
            default:
                break;
        }
    }

    static void touchApplyTarget(int x, int y) {
        int[] rect = {281, 110, 77, 84};
        if (Ui.hit(rect, x, y)) {
            int index = Ui.cellAt(rect, x, y, 77, 31);
            if (memberCursor == index) {
                keyApplyTarget(-5);
            } else {
                memberCursor = index;
            }
        }
        Screen.touchCommon(x, y);
    }

    /** Applies the selected bag item to the chosen party member without a usability check. */
    static void keyApplyTarget(int key) {
        int length = GameData.party.length;
        switch (key) {
            case -7:
                memberCursor = 0;
                Screen.setState((byte) 83);
                break;
            case -6:
            case -5:
                if (itemIndices == null) {
                    return;
                }
                GameData.applyItem((short[]) bagEntries.elementAt(itemIndices[listCursor]),
                        GameData.heroes[GameData.party[memberCursor]]);
                // A single unit is consumed per confirm.
                GameData.removeEntry(itemIndices[listCursor], 1);
                // The list is rebuilt with the filter of the current category so the cursor
                // indexes valid bag positions. Categories outside 0..3 are not rebuilt.
                switch (category) {
                    case 0:
                        rebuildItemList(GameData.bag, GameData.entriesOfCategory(categoryKinds[category]), false);
                        break;
                    case 1:
                        rebuildItemList(GameData.bag, GameData.entriesOfKind(0, ItemKinds.RESTORATIVE), false);
                        break;
                    case 2:
                        rebuildItemList(GameData.bag, GameData.entriesOfKind(0, ItemKinds.TONIC), true);
                        break;
                    case 3:
                        rebuildItemList(GameData.bag, GameData.entriesOfKind(0, ItemKinds.ELIXIR), false);
                        break;
                    default:
                        break;
                }
                refreshItemCursor();
                memberCursor = 0;
                Screen.setState((byte) 83);
                break;
            case -2:
                memberCursor = memberCursor == length - 1 ? 0 : ++memberCursor;
                break;
            case -1:
                memberCursor = memberCursor == 0 ? length - 1 : --memberCursor;
                break;
            default:
                break;
        }
    }

    static void drawItemOptions() {
        int x = Viewport.originX + panelOffsetX;
        int y = Viewport.originY + panelOffsetY;
        // Layer 10700 draws this popup above the 10500 layers used by the skill and bag panels.
        int layer = 10700;
        int[] options = {0, 3};
        // The panel height grows with the option count: 2 options give 30 * 2 + 10 = 70 px.
        Ui.panel(x + 180 - 50, y + 120 - 50, 100, 30 * options.length + 10, 3410689, 10995554, layer);
        // While the state is 34 only the empty panel is drawn, without option entries.
        if (Screen.state != 34) {
            drawOptions(x + 180 - 45, y + 120 - 45, options, optionCursor, layer);
        }
    }

    static void touchItemOptions(int x, int y) {
        // There are two 30 px rows in a 60 px area, matching the two options.
        int[] rect = {270, 135, 100, 60};
        if (Ui.hit(rect, x, y)) {
            int index = Ui.cellAt(rect, x, y, 100, 30);
            if (optionCursor == index) {
                keyItemOptions(-5);
            } else {
                optionCursor = index;
            }
        }
        Screen.touchCommon(x, y);
    }

    /** Option 0 moves on to the next step for the category; option 1 drops the selected entry. */
    static void keyItemOptions(int key) {
        // This matches the two options drawn in drawItemOptions.
        int count = 2;
        switch (key) {
            case -7:
                optionCursor = 0;
                Screen.setState((byte) 60);
                break;
            case -6:
            case -5:
                // The next state for option 0 depends on the category: 1 goes to state 64 and 2
                // goes to state 92. Any other category leaves option 0 doing nothing.
                if (optionCursor == 0) {
                    switch (category) {
                        case 1:
                            Screen.setState((byte) 64);
                            return;
                        case 2:
                            Screen.setState((byte) 92);
                            return;
                        default:
                            return;
                    }
                }
                // Option 1 drops the entry under the list cursor and returns to state 58.
                dropEntry(itemIndices[listCursor]);
                Screen.setState((byte) 58);
                break;
            case -2:
                optionCursor = optionCursor == count - 1 ? 0 : ++optionCursor;
                break;
            case -1:
                optionCursor = optionCursor == 0 ? count - 1 : --optionCursor;
                break;
            default:
                break;
        }
    }

    /** Fills the info lines with stat index/difference pairs against the item the hero wears in that slot. */
    static void compareWithEquipped(Hero hero, Item item) {
        // With the slot empty, equipped stays null and the item is compared against nothing.
        byte slot = Item.slotOf(item.type);
        Item equipped = null;
        if (hero.equipment[slot] != null) {
            equipped = GameData.items[hero.equipment[slot][0]];
        }
        int[] diff = Item.statDiff(item, equipped);
        Vector vector = new Vector<>();
        // The last element of the difference array is never listed.
        for (int stat = 0; stat < diff.length - 1; stat++) {
            if (diff[stat] != 0) {
                // Each changed stat adds two lines, its stat index and then its signed difference.
                // Unchanged stats add nothing, so an identical item leaves the lines empty.
                vector.addElement(new StringBuffer().append(stat).append("").toString());
                vector.addElement(new StringBuffer().append(diff[stat]).append("").toString());
            }
        }
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    static void compareItems(Item item, Item upgrade) {
        // The argument order is the reverse of the parameter order, so positive values mean the
        // upgrade has more.
        int[] diff = Item.statDiff(upgrade, item);
        Vector vector = new Vector<>();
        for (int stat = 0; stat < diff.length - 1; stat++) {
            if (diff[stat] != 0) {
                vector.addElement(new StringBuffer().append(stat).append("").toString());
                vector.addElement(new StringBuffer().append(diff[stat]).append("").toString());
            }
        }
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    public static void drawSkillScreen() {
        int x = Viewport.originX + panelOffsetX;
        int y = Viewport.originY + panelOffsetY;
        Hero hero = GameData.heroes[GameData.party[memberCursor]];
        drawFrame(x, y, 10500);
        Ui.drawImageFrame(9, 39, x + 180 - 42, y + 13, 1, 7, 0, 2, (byte) 0, (byte) 0, 10500);
        drawMemberTabs(x + 37, y + 31, memberCursor, 10500);
        drawSkillList(x, y, selectedSlot);
        Ui.drawImage(9, 23, x + 76 + 163, y + 71, (byte) 2, (byte) 0, 10500);
        Ui.drawImageBox(9, 33, x + 102 + 163, y + 56, 68, 15, true, 10500);
        drawPointer(-1, -1);
    }

    static void touchSkillList(int x, int y) {
        int length = GameData.party.length;
        int[] tabs = {177, 91, length * 98, 24};
        if (Ui.hit(tabs, x, y)) {
            // Each member tab is 98 px wide. For example, a tap at x = 300 selects member (300 -
            // 177) / 98 = 1.
            memberCursor = (x - tabs[0]) / 98;
            // Selecting a tab confirms that member immediately.
            keyMemberSelect(-5);
            return;
        }
        // The list shows pages of three skills. For example, cursor 4 is on page 1, which shows
        // skills 3 to 5.
        int page = listCursor / 3;
        int step = 1;
        int rows = 3;
        int skillCount = GameData.heroes[GameData.party[memberCursor]].skills.length;
        int[] list = {157, 132, 303, 90};
        if (Ui.hit(list, x, y)) {
            int row = Ui.cellAt(list, x, y, 303, 31);
            // Tapping the row that already holds the cursor confirms it. Other rows move the
            // cursor only if a skill exists there.
            if (listCursor % 3 == row) {
                keySkillList(-5);
            } else if (row + page * 3 < skillCount) {
                listCursor = row + page * 3;
                loadSkillInfo();
            }
            return;
        }
        // up/down arrows page through the list three skills at a time
        int[] arrows = {468, 132, 24, 90};
        if (Ui.hit(arrows, x, y)) {
            // The 90 px arrow area is split into two 45 px cells: the top one pages up and the
            // bottom one pages down.
            if (Ui.cellAt(arrows, x, y, 24, 45) == 0) {
                // Paging clamps instead of wrapping. For example, cursor 1 goes to 0, and with 5
                // skills cursor 4 stays at 4.
                listCursor = Math.max(0, listCursor - 3);
                loadSkillInfo();
            } else {
                listCursor = Math.min(skillCount - 1, listCursor + 3);
                loadSkillInfo();
            }
        }
        Screen.touchCommon(x, y);
    }

    static void keySkillList(int key) {
        int step = 1;
        int rows = 3;
        int length = GameData.heroes[GameData.party[memberCursor]].skills.length;
        switch (key) {
            // Both back keys leave the skill list at its first entry and go back to member
            // selection, state 33.
            case -11:
            case -7:
                listCursor = 0;
                Screen.setState((byte) 33);
                keyMemberSelect(-7);
                break;
            case -2:
                // Single steps wrap at both ends, unlike the touch arrows.
                listCursor = listCursor + 1 >= length ? 0 : listCursor + step;
                loadSkillInfo();
                break;
            case -1:
                listCursor = listCursor < step ? length - 1 : listCursor - step;
                loadSkillInfo();
                break;
            default:
                break;
        }
    }

    /** Casts the selected healing skill from the current member onto the chosen target. */
    static void keyHealTarget(int key) {
        int length = GameData.party.length;
        switch (key) {
            case -11:
            case -7:
                optionCursor = 0;
                Screen.setState((byte) 42);
                break;
            case -6:
            case -5:
                {
                    Hero target = GameData.heroes[GameData.party[optionCursor]];
                    Hero caster = GameData.heroes[GameData.party[memberCursor]];
                    Skill skill = GameData.skills[itemIndices[listCursor]];
                    // A target already at full health is refused before any mana is checked.
                    if (target.maxHp <= target.hp) {
                        Screen.showMessage(new String[]{"\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u4f7f\u7528\uff01"});
                    } else if (caster.mp > skill.cost) {
                        // Integer division happens first. For example, max HP 250 and power 30
                        // heal 250 / 100 * 30 = 60, and max HP below 100 heals nothing.
                        int heal = target.maxHp / 100 * skill.power;
                        // Healing is capped at max HP.
                        target.hp = Math.min(target.hp + heal, target.maxHp);
                        short cost = skill.cost;
                        caster.mp -= cost;
                    } else {
                        Screen.showMessage(new String[]{"\u6280\u529b\u4e0d\u591f\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01"});
                    }
                    // Every outcome, healed or refused, returns to state 42 with the target cursor
                    // reset.
                    Screen.setState((byte) 42);
                    optionCursor = 0;
                    break;
                }
            case -2:
                optionCursor = optionCursor == length - 1 ? 0 : ++optionCursor;
                break;
            case -1:
                optionCursor = optionCursor == 0 ? length - 1 : --optionCursor;
                break;
            default:
                break;
        }
    }

    private static void drawSkillList(int x, int y, int slot) {
        Hero hero = GameData.heroes[GameData.party[memberCursor]];
        // In battle state 19 the list shows the acting fighter's skills instead of the selected
        // party member's.
        if (Screen.state == 19) {
            hero = Battle.fighters[Battle.current];
        }
        drawScrollBar(listCursor, hero.skills.length, x + 337, y + 80, 76, 10500);
        Ui.drawImage(9, 23, x + 76 + 163, y + 71, (byte) 2, (byte) 0, 10500);
        Ui.drawImageBox(9, 33, x + 102 + 163, y + 56, 68, 15, true, 10500);
        Ui.fillRoundBox(x + 11, y + 163, 338, 63, true, (byte) 0, 7292213, 10500);
        Ui.drawBorder(9, 12, x + 11, y + 163, 338, 63, true, 14004572, 10500);
        int rows = 3;
        for (int row = 0; row < rows; row++) {
            Ui.drawImage(9, 3, x + 17, y + row * 31 + 72, (byte) 0, (byte) 0, 10500);
            Ui.panel(x + 53, y + row * 31 + 72, 266, 27, 11561303, 13214828, 10500);
        }
        for (int row = 0; row < rows; row++) {
            // This is the first index of the cursor's page plus the row. Drawing stops at the
            // first row past the last skill, so a partial last page leaves its remaining rows
            // empty.
            int index = listCursor / rows * rows + row;
            if (index >= hero.skills.length) {
                return;
            }
            Skill skill = hero.skills[index];
            int offset = 0;
            int selected = listCursor == index ? 1 : 0;
            Ui.drawText(displayName(skill.name), x + 191, y + index % rows * 31 + 74, (byte) 3,
                    selected != 0 ? 16711680 : 255, 10510);
            // Unselected rows take the icon strip at source x 26. The selected row takes x 0 and
            // also shows the cost, pointer, highlight and info text.
            if (selected == 0) {
                Ui.drawImageRegion(9, 44, x + 18, y + row * 31 + 73, 26, skill.icon * 26, 26, 26, (byte) 0, (byte) 0,
                        10510);
            } else {
                Ui.drawNumber(skill.cost, 9, 10, x + 102 + 163 + 34, y + 60, 11, 1, (byte) 3, 10500);
                Ui.drawImage(9, 75, x + 12 + listCursor % 1 * 31, y + 93 + listCursor % 3 / 1 * 31, (byte) 0,
                        (byte) 0, 10520);
                Ui.panel(x + 53, y + row * 31 + 72, 266, 27, 5846325, 8606270, 10500);
                Ui.drawImageRegion(9, 44, x + 18, y + row * 31 + 73, 0, skill.icon * 26, 26, 26, (byte) 0, (byte) 0,
                        10510);
                drawTextBlock(infoLines, x + 17, y + 171, 326, 55, 14326099, 10510);
            }
        }
    }

    /** Fills the info lines with the description of the item equipped in the given slot. */
    static void loadSlotInfo(int slot) {
        Hero hero = GameData.heroes[GameData.party[memberCursor]];
        // An empty slot clears the info lines.
        if (hero.equipment[slot] == null) {
            infoLines = new String[0];
            return;
        }
        short itemId = hero.equipment[slot][0];
        Item item = GameData.items[itemId];
        String name = GameData.items[itemId].name;
        String description = GameData.items[itemId].description;
        byte level = GameData.items[itemId].level;
        short power = GameData.items[itemId].power;
        Vector vector = new Vector<>();
        vector.addElement(name);
        // Type 17 marks an artifact. Artifacts show the lore text for their grade instead of the
        // description, upgrade note and level line.
        if (item.type != 17) {
            // The literal "Null" marks an item with no description, and that line is then left
            // out.
            if (!description.equals("Null")) {
                vector.addElement(description);
            }
            if (item.upgradeId > 0) {
                String suffix = "";
                vector.addElement("\u53ef\u7ee7\u7eed\u5347\u7ea7");
            }
            vector.addElement(new StringBuffer().append("\u7b49\u7ea7:").append(level).append(",\u4ed9\u529b").append(power)
                    .toString());
        } else {
            vector.addElement(ArtifactText.entries[item.loreBase + item.grade].text);
        }
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
        // The text is wrapped to the number of characters that fit in 145 px at the current
        // character width.
        infoLines = Ui.wrap(infoLines, 145 / Screen.charWidth);
    }

    static void loadItemInfo(int index) {
        if (index >= itemIndices.length) {
            infoLines = new String[0];
            return;
        }
        // This reads the entry at listCursor, not at index.
        short itemId = GameData.itemIndex(((short[]) bagEntries.elementAt(itemIndices[listCursor]))[1]);
        Item item = GameData.items[itemId];
        Vector vector = new Vector<>();
        vector.addElement(item.name);
        if (!item.description.equals("Null")) {
            vector.addElement(item.description);
        }
        vector.addElement(new StringBuffer().append(item.level).append("\u7ea7").append(Item.typeName(item.type)).toString());
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.power).toString());
        String suffix = "";
        // The upgrade note appears only when an upgrade exists and the grade is not 2.
        if (item.upgradeId > 0 && item.grade != 2) {
            suffix = "|\u53ef\u7ee7\u7eed\u5347\u7ea7";
        }
        vector.addElement(new StringBuffer().append(item.name).append(suffix).append("|\u4ed9\u529b").append(item.power)
                .append(",\u9700\u8981\u7b49\u7ea7:").append(item.level).toString());
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    static void loadArtifactInfo(int index) {
        if (index >= artifactIndices.length) {
            infoLines = new String[0];
            return;
        }
        short itemId = GameData.itemIndex(((short[]) bagEntries.elementAt(artifactIndices[index]))[1]);
        Item item = GameData.items[itemId];
        Vector vector = new Vector<>();
        vector.addElement(item.name);
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.power).toString());
        // If the lore index runs past the table, a fixed caption is shown instead.
        if (item.loreBase + item.grade < ArtifactText.entries.length) {
            vector.addElement(new StringBuffer().append(item.name).append("|")
                    .append(ArtifactText.entries[item.loreBase + item.grade].text).toString());
        } else {
            vector.addElement("\u795e\u5668\u63cf\u8ff0");
        }
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    /** Fills the info lines with what upgrading the item changes and what it costs. */
    static void loadUpgradeInfo(Item item) {
        Vector vector = new Vector<>();
        if (item.type != 17) {
            Item upgrade = GameData.items[item.upgradeId];
            // This also writes infoLines, but that result is overwritten at the end of this
            // method.
            compareItems(item, upgrade);
            int[] diff = Item.statDiff(upgrade, item);
            for (int stat = 0; stat < diff.length - 1; stat++) {
                if (diff[stat] != 0) {
                    // The sign is added in front of the number itself, so a negative difference
                    // prints two minus signs.
                    vector.addElement(new StringBuffer().append(Item.statName(stat)).append(diff[stat] > 0 ? "+" : "-")
                            .append(diff[stat]).toString());
                }
            }
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.price).toString());
        } else {
            vector.addElement(item.name);
            vector.addElement(ArtifactText.entries[item.loreBase + item.grade].text);
            vector.addElement("\u2193");
            vector.addElement(item.name);
            // Artifacts show the lore for the current grade, then the lore for the next grade
            // below it. This needs an entry at loreBase + grade + 1.
            vector.addElement(ArtifactText.entries[item.loreBase + item.grade + 1].text);
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.price).toString());
        }
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    static void loadRefineInfo(Item item) {
        Vector vector = new Vector<>();
        vector.addElement(item.name);
        vector.addElement(ArtifactText.entries[item.loreBase + item.grade].text);
        vector.addElement("\u2193");
        vector.addElement(item.name);
        // The target text is always the grade-2 lore, whatever the current grade.
        vector.addElement(ArtifactText.entries[item.loreBase + 2].text);
        vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.price).toString());
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    static void loadSkillInfo() {
        Hero hero = GameData.heroes[GameData.party[memberCursor]];
        Skill skill = hero.skills[listCursor];
        // The skill is matched to a technique by name, and the first match wins.
        for (int index = 0; index < hero.techniques.length; index++) {
            Technique technique = hero.techniques[index];
            if (technique.name.equals(skill.name)) {
                infoLines = Ui.wrap(describeSkill(hero, technique), 320 / Screen.charWidth);
                return;
            }
        }
        // these two skills have no technique and show their own description
        if (!skill.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !skill.name.equals("\u5929\u7f57\u5730\u7f51")) {
            infoLines = new String[0];
        } else {
            infoLines = Ui.wrap(new String[]{skill.description}, 320 / Screen.charWidth);
        }
    }

    static void loadBattleSkillInfo() {
        // Same lookup as loadSkillInfo, but for the fighter acting in battle.
        Hero hero = Battle.fighters[Battle.current];
        Skill skill = hero.skills[listCursor];
        for (int index = 0; index < hero.techniques.length; index++) {
            Technique technique = hero.techniques[index];
            if (technique.name.equals(skill.name)) {
                infoLines = Ui.wrap(describeSkill(hero, technique), 320 / Screen.charWidth);
                return;
            }
        }
        if (!skill.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !skill.name.equals("\u5929\u7f57\u5730\u7f51")) {
            infoLines = new String[0];
        } else {
            infoLines = Ui.wrap(new String[]{skill.description}, 320 / Screen.charWidth);
        }
    }

    static void loadTechniqueInfo(int id) {
        Hero hero = GameData.heroes[GameData.party[memberCursor]];
        for (int index = 0; index < hero.techniques.length; index++) {
            Technique technique = hero.techniques[index];
            if (technique.id == id) {
                infoLines = Ui.wrap(describeTechnique(hero, technique), 320 / Screen.charWidth);
                return;
            }
        }
        // With no technique of that id, the info is cleared.
        infoLines = new String[0];
    }

    static void loadQuestReward(int index) {
        Quest quest = GameData.quests[index];
        Vector vector = new Vector<>();
        vector.addElement("\u4efb\u52a1\u5956\u52b1\uff1a");
        vector.addElement(new StringBuffer().append("\u91d1\u94b1\uff1a").append(quest.money).toString());
        vector.addElement(new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(quest.exp).toString());
        vector.addElement("\u7269\u54c1\uff1a");
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    static void loadTaskReward(int index) {
        Task task = GameData.tasks[index];
        Vector vector = new Vector<>();
        vector.addElement("\u4efb\u52a1\u5956\u52b1\uff1a");
        vector.addElement(new StringBuffer().append("\u94f6\u4e24\uff1a").append(task.silver).toString());
        vector.addElement(new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(task.exp).toString());
        vector.addElement("\u7269\u54c1\uff1a");
        infoLines = new String[vector.size()];
        vector.copyInto(infoLines);
    }

    /** Builds the lines for a technique: current level and effect, then requirement and next-level effect. */
    static String[] describeTechnique(Hero hero, Technique technique) {
        Vector vector = new Vector<>();
        vector.addElement(new StringBuffer().append(technique.name).append(" ")
                .append(Technique.levelName(hero.techniqueLevels[technique.slot])).append(" ")
                .append(effectText(hero, technique, false)).toString());
        // At max level only the finished notice follows the first line.
        if (hero.techniqueLevels[technique.slot] == technique.maxLevel) {
            vector.addElement("\u5df2\u7ecf\u5347\u81f3\u6700\u9ad8\u7ea7");
        } else {
            // 99 marks a technique without prerequisite
            if (hero.techniqueLevels[technique.slot] == 0 && technique.prerequisite != 99) {
                Technique required = Technique.find(technique.prerequisite, hero);
                vector.addElement(new StringBuffer().append("\u9700").append(required.name).append("\u4fee\u70bc")
                        .append(Technique.levelName(technique.requiredLevel)).toString());
            }
            if (hero.techniqueLevels[technique.slot] == 0) {
                vector.addElement("\u5f00\u542f\u6548\u679c");
            } else {
                vector.addElement("\u4e0b\u7ea7\u6548\u679c");
            }
            // This shows the effect at the next level, which is the current level + 1.
            vector.addElement(new StringBuffer().append(Technique.levelName(hero.techniqueLevels[technique.slot] + 1))
                    .append(" ").append(effectText(hero, technique, true)).toString());
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }
}
