import java.util.Vector;

// 人物技能修炼界面与物品操作对话框
public class BagScreen {
    static int spareCount = 0;
    static final int MAX_COLUMNS = 3;
    static final byte BUTTON_STEP = 3;
    static int offsetX = 140;
    static int offsetY = 60;
    static byte[] slotOrder = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 6, (byte) 5};
    static byte[] tabOrder = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3};
    static int selectedIndex2;
    static int charCount = 0;
    static int count = 0;
    static int equipCursor;
    static int gridIndex = 0;
    static byte[][] cellFrames = new byte[][]{new byte[]{(byte) 26, (byte) 0, (byte) 26, (byte) 26}, new byte[]{(byte) 26, (byte) 26, (byte) 26, (byte) 26}, new byte[]{(byte) 26, (byte) 52, (byte) 26, (byte) 26}, new byte[]{(byte) 26, (byte) 78, (byte) 26, (byte) 26}, new byte[]{(byte) 0, (byte) 0, (byte) 16, (byte) 16}, new byte[]{(byte) 0, (byte) 16, (byte) 16, (byte) 16}, new byte[]{(byte) 0, (byte) 32, (byte) 16, (byte) 16}, new byte[]{(byte) 0, (byte) 48, (byte) 16, (byte) 16}};
    static int entryCount = 0;
    static String[] detailLines;
    static boolean atScrollEnd = false;
    static Vector itemList;
    static short[] bagSlots;
    static short[] equipItems;
    static final byte ALIGN_RIGHT = (byte) 5;
    static int defaultScene = GameCanvas.fontHeight;
    static byte lastKey2 = (byte) -1;

    static String[] describeSkill(BattleUnit unit, AbilityData ability) {
        Vector parts = new Vector();
        parts.addElement(new StringBuffer().append(AbilityData.levelText(unit.frameFlags[ability.index])).append(" ").append(describeSkillEffect(unit, ability, false)).toString());
        String[] lines = new String[parts.size()];
        parts.copyInto(lines);
        return lines;
    }

    static String describeSkillEffect(BattleUnit unit, AbilityData ability, boolean withNext) {
        String label = "";
        // An unlearned skill (level 0) gets an empty description unless the caller asks for the
        // next-level preview.
        if (!withNext && unit.frameFlags[ability.index] == 0) {
            return label;
        }
        // Preview level is current plus one, so a level-2 skill with withNext asks valueAt(3).
        int level = unit.frameFlags[ability.index] + (withNext ? (byte) 1 : (byte) 0);
        switch (ability.effectType) {
            case (byte) 7 /*7*/:
                return new StringBuffer().append("\u589e\u52a0\u653b\u51fb").append(ability.valueAt(level)).append("%").toString();
            case (byte) 8 /*8*/:
                return new StringBuffer().append("\u589e\u52a0\u9632\u5fa1").append(ability.valueAt(level)).toString();
            case (byte) 9 /*9*/:
                return new StringBuffer().append("\u589e\u52a0\u751f\u547d\u4e0a\u9650").append(ability.valueAt(level)).toString();
            case (byte) 10 /*10*/:
                return new StringBuffer().append("\u589e\u52a0\u7cbe\u6c14\u4e0a\u9650").append(ability.valueAt(level)).toString();
            case (byte) 11 /*11*/:
                return new StringBuffer().append("\u589e\u52a0\u66b4\u51fb").append(ability.valueAt(level)).append("%").toString();
            case (byte) 12 /*12*/:
                return new StringBuffer().append("\u589e\u52a0\u8eb2\u95ea").append(ability.valueAt(level)).append("%").toString();
            case (byte) 15 /*15*/:
                Hero skill = GameEngine.skillDefs[ability.skillDefIndex];
                String prefix = targetLabel(ability.targetKind(level));
                int value = skillValue(unit, ability, skill, withNext);
                switch (skill.kindType) {
                    case (byte) 0 /*0*/:
                    case (byte) 1 /*1*/:
                    case (byte) 3 /*3*/:
                        // When both bonus fields are zero the skill only shifts damage, so subKind
                        // picks increase or decrease text; any other subKind falls back to the
                        // ability's fixed text.
                        if (skill.bonusA == (short) 0 && skill.bonusB == (short) 0) {
                            switch (skill.subKind) {
                                case (byte) 2 /*2*/:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u589e\u52a0").append(value).append("%").toString();
                                case (byte) 3 /*3*/:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u964d\u4f4e").append(value).append("%").toString();
                                default:
                                    return ability.fallbackText;
                            }
                        }
                        // For kinds 0, 1 and 3 with a nonzero bonus, the value is shown as a
                        // percentage of spirit restored.
                        return new StringBuffer().append(prefix).append("\u56de\u7cbe").append(value).append("%").toString();
                    case (byte) 8 /*8*/:
                        return new StringBuffer().append(prefix).append("\u590d\u6d3b\u5e76\u56de\u590d").append(value).append("%\u547d\u7cbe").toString();
                    default:
                        if (skill.bonusA == (short) 0 && skill.bonusB == (short) 0) {
                            switch (skill.subKind) {
                                case (byte) 2 /*2*/:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u589e\u52a0").append(value).append("%").toString();
                                case (byte) 3 /*3*/:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u964d\u4f4e").append(value).append("%").toString();
                                default:
                                    return ability.fallbackText;
                            }
                        }
                        // Other kinds with a nonzero bonus show the value as a damage percentage.
                        return new StringBuffer().append(prefix).append(value).append("%\u4f24\u5bb3").toString();
                }
            default:
                return label;
        }
    }

    static int skillValue(BattleUnit unit, AbilityData ability, Hero skill, boolean withNext) {
        // Level used for the value is the current skill level, or one level ahead when withNext is
        // set; the skill argument is not read here.
        return ability.valueAt((withNext ? (byte) 1 : (byte) 0) + unit.frameFlags[ability.index]);
    }

    static String targetLabel(int kind) {
        // Kinds 1, 4 and 8 all read as single target; every kind not listed here reads as group.
        switch (kind) {
            case (byte) 0 /*0*/:
                return "\u81ea\u8eab";
            case (byte) 1 /*1*/:
            case (byte) 4 /*4*/:
            case (byte) 8 /*8*/:
                return "\u5355\u4f53";
            case (byte) 5 /*5*/:
                return "\u53cc\u4f53";
            case (byte) 6 /*6*/:
                return "\u4e09\u4f53";
            default:
                return "\u7fa4\u4f53";
        }
    }

    /**
     * Left/right keys wrap the selected party member: with 3 members, right on index 2 goes to 0
     * and left on 0 goes to 2.
     */
    static void navigateHero(int action) {
        int count = GameEngine.partyIds.length;
        switch (action) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 3);
                return;
            case -6:
            case -5:
                GameCanvas.setState((byte) 37);
                return;
            case -4:
                selectedIndex2 = selectedIndex2 == count - 1 ? 0 : selectedIndex2 + 1;
                return;
            case -3:
                selectedIndex2 = selectedIndex2 == 0 ? count - 1 : selectedIndex2 - 1;
                return;
            case (byte) -2:
            case (byte) -1:
            default:
                return;
        }
    }

    static void handleHeroInput(int action) {
        int count = GameEngine.partyIds.length;
        switch (action) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 3);
                return;
            case -6:
            case -5:
                GameCanvas.setState((byte) 42);
                // Entering the skill view always resets the grid cursor to the first cell before
                // the detail text is built.
                gridIndex = 0;
                showSkillDetail();
                return;
            case -4:
                selectedIndex2 = selectedIndex2 == count - 1 ? 0 : selectedIndex2 + 1;
                return;
            case -3:
                selectedIndex2 = selectedIndex2 == 0 ? count - 1 : selectedIndex2 - 1;
                return;
            case (byte) -2:
            case (byte) -1:
            default:
                return;
        }
    }

    public static void drawUpgradeScreen() {
        int baseX = Viewport.viewX + offsetX;
        int baseY = Viewport.viewY + offsetY;
        BattleUnit unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        drawPanelBackground(baseX, baseY, 10500);
        RenderCache.queueImageFrame(9, 39, baseX + 180 - 42, baseY + 11, 1, 7, 0, 3, (byte) 0, (byte) 0, 10500);
        drawHeroTabs(baseX + 37, baseY + 31, selectedIndex2, 10500);
        drawSkillPanel(baseX, baseY, unit);
        drawMenuButtons();
        drawCursor(-1, -1);
        drawGuideHighlight(baseX, baseY, 10500);
    }

    // 按引导步骤高亮界面上的对应区域
    static void drawGuideHighlight(int baseX, int baseY, int depth) {
        switch (lastKey2) {
            case 0:
                drawHintBox(baseX + 180, baseY + 15, 80, 25, 3, depth);
                break;
            case 2:
                drawHintRect(baseX + 75, baseY + 70, 175, 70, 3, depth);
                break;
            case 3:
                drawHintBox(baseX + 45, baseY + 120, 45, 105, 3, depth);
                drawHintBox(baseX + 280, baseY + 120, 45, 105, 3, depth);
                break;
            case 4:
                drawHintRect(baseX + 300, baseY + 70, 50, 105, 3, depth);
                break;
            case 5:
                drawHintRect(baseX + 255, baseY + 70, 40, 40, 3, depth);
                break;
            default:
                break;
        }
    }

    static void handleTabKey2(int action) {
        int count = GameEngine.partyIds.length;
        switch (action) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 3);
                return;
            case -6:
            case -5:
                // Confirm jumps the cursor to grid cell 6, the first cell of the second row in a
                // 6-column grid.
                gridIndex = 6;
                GameCanvas.setState((byte) 45);
                showSkillDetailById(gridIndex);
                return;
            case -4:
                selectedIndex2 = selectedIndex2 == count - 1 ? 0 : selectedIndex2 + 1;
                return;
            case -3:
                selectedIndex2 = selectedIndex2 == 0 ? count - 1 : selectedIndex2 - 1;
                return;
            default:
                return;
        }
    }

    static void drawSkillPanel(int baseX, int baseY, BattleUnit unit) {
        RenderCache.queueRectOutlined(baseX + 14, baseY + 73, 330, 103, 6502202, 8606270, 10500);
        RenderCache.queueRectOutlined(baseX + 7, baseY + 54, 345, 20, 0, 5846325, 10500);
        RenderCache.queueRect(baseX + 11, baseY + 178, 338, 38, true, (byte) 0, 3871246, 10500);
        RenderCache.queueFrameBorder(9, 12, baseX + 11, baseY + 178, 338, 38, true, 14004572, 10500);
        RenderCache.queueImage(9, 46, baseX + 269, baseY + 58, (byte) 0, (byte) 0, 10500);
        // The cursor cell position is gridIndex in a 6-wide grid of 46x33 cells; index 7 lands at
        // column 1, row 1.
        RenderCache.queueImage(9, 75, baseX + 29 + ((gridIndex % 6) * 46), baseY + 98 + ((gridIndex / 6) * 33), (byte) 0, (byte) 0, 10510);
        for (int idx = 0; idx < unit.actions.length; idx++) {
            boolean prereqMet;
            AbilityData ability = unit.actions[idx];
            // Prerequisite id 99 means no prerequisite; otherwise the prerequisite skill's current
            // level must reach prereqLevel.
            if (ability.prereqId == 99 || ability.prereqLevel <= unit.frameFlags[AbilityData.findAbility(ability.prereqId, unit).index]) {
                prereqMet = true;
            } else {
                prereqMet = false;
            }
            boolean learned = unit.frameFlags[ability.index] > 0;
            boolean levelOk = unit.level >= ability.reqLevelAt(unit.frameFlags[ability.index] + 1);
            // Learned skills, and unlearned ones that are currently learnable, get source column 0
            // in the icon frame; the rest keep column 26. This writes into the shared cellFrames
            // table, so the value persists between draws.
            if (learned || (prereqMet && levelOk)) {
                cellFrames[ability.iconRow][0] = (byte) 0;
            } else {
                cellFrames[ability.iconRow][0] = (byte) 26;
            }
            RenderCache.queueImage(9, 3, baseX + 34 + ((ability.gridPos % 6) * 46), baseY + ((ability.gridPos / 6) * 33) + 77, (byte) 0, (byte) 0, 10500);
            RenderCache.queueImageBytes(9, 44, baseX + 35 + ((ability.gridPos % 6) * 46), baseY + ((ability.gridPos / 6) * 33) + 78, cellFrames[ability.iconRow], (byte) 0, (byte) 0, 10500);
            if (ability.gridPos == gridIndex) {
                // One empty pip is drawn per possible level; the filled strip height is current
                // level times 11 pixels, so level 3 fills 33 pixels.
                for (int row = 0; row < ability.maxLevel; row++) {
                    RenderCache.queueImageRegion(9, 79, baseX + 315, (baseY + (row * 11)) + 77, 0, 0, 11, 11, (byte) 0, (byte) 0, 10500);
                    RenderCache.queueImageRegion(9, 79, baseX + 315, baseY + 77, 0, 11, 11, unit.frameFlags[ability.index] * 11, (byte) 0, (byte) 0, 10500);
                }
                RenderCache.queueString("\u9700\u8981\u91d1\u94b1\uff1a", baseX + 265, baseY + 64, (byte) 7, 65535, 10500);
                // Cost shown is the price of the next level, not the current one.
                RenderCache.queueImagePart(ability.costAt(unit.frameFlags[ability.index] + 1), 9, 10, baseX + 300, baseY + 64, 10, 1, (byte) 4, 10500);
            }
        }
        // The description box is only drawn in states 45 and 100.
        switch (GameCanvas.currentState) {
            case 45:
            case 100:
                drawScrollingList(detailLines, baseX + 17, baseY + 182, 326, 29, 14326099, 10600);
                return;
            default:
                return;
        }
    }

    static void onClick2(int x, int y) {
        int count = GameEngine.partyIds.length;
        // Hero tabs are 98 pixels wide each, so a touch at x = 177 + 150 selects member 1.
        int[] rect = new int[]{177, 91, count * 98, 24};
        if (RenderCache.containsPoint(rect, x, y)) {
            selectedIndex2 = (x - rect[0]) / 98;
            handleTabKey2(-5);
            return;
        }
        int[] rect2 = new int[]{174, 137, 258, 94};
        if (RenderCache.containsPoint(rect2, x, y)) {
            // A second tap on the already selected cell acts as confirm; a first tap only moves
            // the cursor and refreshes the text.
            int hit = RenderCache.cellIndex(rect2, x, y, 46, 33);
            if (gridIndex == hit) {
                handleSkillAction(-5);
            } else {
                gridIndex = hit;
                showSkillDetailById(gridIndex);
            }
            return;
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void handleSkillAction(int action) {
        int pages = 1;
        byte cols = (byte) 6;
        byte rowsPerPage = (byte) 2;
        // The grid is treated as 6 columns by 3 rows, 18 cells in total, so the cursor wraps
        // between 0 and 17.
        rowsPerPage = (byte) (rowsPerPage + 1);
        BattleUnit unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        switch (action) {
            case -11:
            case -7:
                if (GameCanvas.currentState == 45) {
                    gridIndex = 0;
                    GameCanvas.setState((byte) 40);
                    handleTabKey2(-7);
                    return;
                } else if (unit.frameFlags[AbilityData.findAbility(5, unit).index] < (byte) 1) {
                    GameCanvas.startDialogue(new String[]{"\u8bf7\u5347\u7ea7\u2018\u65e0\u53cc\u5999\u624b\u2019"});
                    return;
                } else {
                    gridIndex = 0;
                    GameCanvas.setState((byte) 7);
                    return;
                }
            case -6:
            case -5:
                AbilityData ability = AbilityData.findAbility(gridIndex, unit);
                if (ability == null) {
                    return;
                }
                // Checks run in order: already at maximum level, hero level too low, then
                // prerequisite not met; only if all pass does the confirm dialog open.
                if (unit.frameFlags[ability.index] >= ability.maxLevel) {
                    GameCanvas.startDialogue(new String[]{new StringBuffer().append(ability.name).append("\u5df2\u63d0\u5347\u5230\u6700\u9ad8\u7ea7").toString()});
                    return;
                } else if (ability.reqLevelAt(unit.frameFlags[ability.index] + 1) > unit.level) {
                    GameCanvas.startDialogue(new String[]{new StringBuffer().append("\u9700\u8981\u4eba\u7269\u7b49\u7ea7 ").append(ability.reqLevelAt(unit.frameFlags[ability.index] + 1)).toString()});
                    // This branch breaks instead of returning, so the detail text is still
                    // refreshed below.
                    break;
                } else {
                    AbilityData other;
                    if (ability.prereqId != 99 && ability.prereqLevel > unit.frameFlags[AbilityData.findAbility(ability.prereqId, unit).index]) {
                        other = AbilityData.findAbility(ability.prereqId, unit);
                        GameCanvas.startDialogue(new String[]{new StringBuffer().append("\u9700").append(other.name).append("\u4fee\u70bc").append(AbilityData.levelText(ability.prereqLevel)).toString()});
                        return;
                    } else {
                        // The transition is held while the confirm dialog is open; every exit from
                        // handleUpgradeAction releases it.
                        RenderCache.setTransitionHold(true);
                        if (GameCanvas.currentState == 100) {
                            GameCanvas.setState((byte) 101);
                            break;
                        }
                        GameCanvas.setState((byte) 43);
                        break;
                    }
                }
            case -4:
                gridIndex = gridIndex == (cols * rowsPerPage) * pages - 1 ? 0 : gridIndex + 1;
                break;
            case -3:
                gridIndex = gridIndex == 0 ? ((cols * rowsPerPage) * pages) - 1 : gridIndex - 1;
                break;
            case -2:
                // Moving down from the bottom row wraps to the same column in the top row: with 18
                // cells, index 14 goes to 2.
                if ((((cols * rowsPerPage) * pages) - 1) - gridIndex < cols) {
                    gridIndex %= cols;
                } else {
                    gridIndex += cols;
                }
                break;
            case -1:
                // Moving up from the top row wraps to the bottom row: index 2 goes to 2 + 6 * 2 =
                // 14.
                gridIndex = gridIndex < cols ? gridIndex + cols * ((rowsPerPage * pages) - 1) : gridIndex - cols;
                break;
        }
        // Every action that reaches here rebuilds the detail text for the current cell.
        showSkillDetailById(gridIndex);
    }

    static void drawLevelDialog() {
        switch (GameCanvas.previousState) {
            case 38:
                drawHeroPanel();
                break;
            case 79:
                drawScreen();
                break;
        }
        int width = 150;
        int height = 70;
        // The dialog is centred on a 640x360 view: a width of 150 gives x offset 245 and a height
        // of 70 gives y offset 145.
        int x = Viewport.viewX + ((640 - width) / 2);
        int y = Viewport.viewY + ((360 - height) / 2);
        int depth = 10600;
        // Rows are only drawn once the opening transition reports it is ready.
        if (RenderCache.stepTransition(x, y, width, height, 0, 10995554, 3, (byte) 0, depth)) {
            for (int row = 0; row < 2; row++) {
                if (entryCount == row) {
                    RenderCache.queueImageScaled(9, 33, x + 5, (y + 5) + (entryCount * 30), 140, 30, true, depth);
                    // The highlighted row takes its label from the lower part of image 69,
                    // starting at source y 26 + 14 * row; unselected rows use 13-pixel strips from
                    // the top.
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, (row * 14) + 26, 56, 14, (byte) 4, (byte) 0, depth);
                } else {
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, row * 13, 56, 13, (byte) 4, (byte) 0, depth);
                }
            }
        }
    }

    static void onTabClick(int x, int y) {
        // The touch area covers the two 30-pixel rows of the centred dialog; a second tap on the
        // highlighted row confirms it.
        int[] rect = new int[]{245, 150, 150, 60};
        if (RenderCache.containsPoint(rect, x, y)) {
            int hit = RenderCache.cellIndex(rect, x, y, 150, 30);
            if (entryCount == hit) {
                handleDialogAction(-5);
            } else {
                entryCount = hit;
            }
        }
        // This runs even after a hit inside the dialog, so corner buttons are also checked on
        // every touch.
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void handleDialogAction(int action) {
        BattleUnit unit;
        switch (action) {
            case -7:
                RenderCache.setTransitionHold(false);
                GameCanvas.setState(GameCanvas.previousState);
                return;
            case -6:
            case -5:
                Equipment equip;
                RenderCache.setTransitionHold(true);
                switch (GameCanvas.previousState) {
                    case 38:
                        unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
                        equip = GameEngine.equipDefs[unit.equipment[count][0]];
                        // For type 17 equipment, the second entry opens the upgrade cost unless
                        // feature 0 is locked; any other choice shows the item cost.
                        if (equip.type == (byte) 17 && entryCount == 1) {
                            if (Config.isFeatureLocked(0)) {
                                GameCanvas.startDialogue(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                GameCanvas.setState((byte) 37);
                                return;
                            }
                            showUpgradeCost(equip);
                            GameCanvas.setState((byte) 76);
                            return;
                        }
                        showItemCost(equip);
                        if (equip.type == (byte) 17) {
                            GameCanvas.setState((byte) 76);
                            return;
                        } else {
                            GameCanvas.setState((byte) 75);
                            return;
                        }
                    case 63:
                    case 79:
                        boolean isInventory = GameCanvas.previousState == 63;
                        // Inventory and equipment lists both map the cursor through a slot array
                        // into itemList, whose element [1] holds the item id.
                        short[] slots = isInventory ? bagSlots : equipItems;
                        int slot = isInventory ? gridIndex : equipCursor;
                        short itemId = ((short[]) itemList.elementAt(slots[slot]))[1];
                        equip = GameEngine.equipDefs[GameEngine.findDefIndex(itemId)];
                        if (isInventory) {
                            showItemCost(equip);
                            GameCanvas.setState((byte) 77);
                            return;
                        } else if (entryCount == 1) {
                            if (Config.isFeatureLocked(0)) {
                                GameCanvas.startDialogue(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                GameCanvas.setState((byte) 36);
                                return;
                            }
                            showUpgradeCost(equip);
                            GameCanvas.setState((byte) 78);
                            return;
                        } else {
                            showItemCost(equip);
                            GameCanvas.setState((byte) 78);
                            return;
                        }
                    default:
                        return;
                }
            case (byte) -2:
            case (byte) -1:
                // Up/down toggles between the two entries 0 and 1.
                entryCount = entryCount == 0 ? 1 : 0;
                return;
            default:
                return;
        }
    }

    static void drawChoiceDialog() {
        int width = 150;
        int height = 70;
        int x = Viewport.viewX + ((640 - width) / 2);
        int y = Viewport.viewY + ((360 - height) / 2);
        int depth = 10600;
        if (RenderCache.stepTransition(x, y, width, height, 0, 10995554, 3, (byte) 0, depth)) {
            for (int row = 0; row < 2; row++) {
                if (entryCount == row) {
                    RenderCache.queueImageScaled(9, 33, x + 5, (y + 5) + (row * 30), 140, 30, true, depth);
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, (row * 14) + 26, 56, 14, (byte) 4, (byte) 0, depth);
                } else {
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, row * 13, 56, 13, (byte) 4, (byte) 0, depth);
                }
            }
        }
    }

    static void onTabTouch(int x, int y) {
        int[] rect = new int[]{245, 150, 150, 60};
        if (RenderCache.containsPoint(rect, x, y)) {
            int hit = RenderCache.cellIndex(rect, x, y, 150, 30);
            if (entryCount == hit) {
                handleUpgradeAction(-5);
            } else {
                entryCount = hit;
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void handleUpgradeAction(int action) {
        BattleUnit unit;
        switch (action) {
            case -11:
            case -7:
                RenderCache.setTransitionHold(false);
                // Cancel returns to the screen that opened the dialog: 43 goes back to 45,
                // anything else to 100.
                if (GameCanvas.currentState == 43) {
                    GameCanvas.setState((byte) 45);
                } else {
                    GameCanvas.setState((byte) 100);
                }
                entryCount = 0;
                return;
            case -6:
            case -5:
                unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
                AbilityData ability = AbilityData.findAbility(gridIndex, unit);
                if (ability == null) {
                    return;
                }
                if (entryCount == 0) {
                    if (GameCanvas.currentState == 101) {
                        // In state 101 only ability 5, or an ability already at its maximum level,
                        // gets past this check; the upgrade itself is not applied in that state.
                        if (!(gridIndex == 5 || unit.frameFlags[ability.index] >= ability.maxLevel)) {
                            GameCanvas.startDialogue(new String[]{"\u8bf7\u5347\u7ea7\u2018\u65e0\u53cc\u5999\u624b\u2019"});
                            return;
                        }
                    } else if (GameEngine.money < ability.costAt(unit.frameFlags[ability.index] + 1)) {
                        GameCanvas.startDialogue(new String[]{"\u91d1\u94b1\u4e0d\u8db3"});
                    } else if (unit.frameFlags[ability.index] < ability.maxLevel) {
                        // Level is raised first, so costAt is read with the new level, which
                        // matches the next-level cost shown before the upgrade.
                        unit.frameFlags[ability.index] = (byte) (unit.frameFlags[ability.index] + 1);
                        GameEngine.money -= ability.costAt(unit.frameFlags[ability.index]);
                        unit.recalcStats();
                        // If recalcStats raised a popup, the method returns early and the state,
                        // transition hold and entryCount stay as they are.
                        if (GameCanvas.popupType != 0) {
                            return;
                        }
                        if (unit.frameFlags[ability.index] < ability.maxLevel) {
                            GameCanvas.startDialogue(new String[]{new StringBuffer().append(ability.name).append("\u5df2\u5347\u81f3").append(unit.frameFlags[ability.index]).append("\u7ea7").toString()});
                        } else {
                            GameCanvas.startDialogue(new String[]{new StringBuffer().append(ability.name).append("\u5df2\u5347\u81f3\u6ee1\u7ea7").toString()});
                        }
                    }
                    if (GameCanvas.currentState == 43) {
                        GameCanvas.setState((byte) 45);
                    } else {
                        GameCanvas.setState((byte) 7);
                    }
                    // The hold is released and entryCount reset on every normal exit, whether the
                    // upgrade succeeded or money was short.
                    RenderCache.setTransitionHold(false);
                    showSkillDetailById(gridIndex);
                    unit.recalcStats();
                    entryCount = 0;
                    return;
                } else if (!Config.isFeatureLocked(0)) {
                    GameCanvas.gameScreen.menu.open(7);
                    return;
                } else {
                    GameCanvas.startDialogue(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u653e\uff01"});
                    return;
                }
            case (byte) -2:
            case (byte) -1:
                entryCount = entryCount == 0 ? 1 : 0;
                return;
            default:
                return;
        }
    }

}
