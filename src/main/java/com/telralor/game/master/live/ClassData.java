/*
 * Static lookup tables: named entries that each carry a list of skill records, two faction labels
 * with matching ids, profession records that map a code and a name to an armor label, and lists of
 * race and skill labels. findClass searches CLASSES by exact name, and getArmorType searches
 * PROFESSIONS by name ignoring case. Both return null when nothing matches. Every table is a
 * public, mutable static array, so all callers share it.
 */
package com.telralor.game.master.live;

import java.util.ArrayList;
import java.util.List;

public class ClassData {
	
	/**
	 * Plain record for one skill entry. In CLASSES, range is empty on each entry whose kind is not
	 * "输出", and one entry has an empty name.
	 */
	public static class SkillInfo {
		
		public String name;
		public String kind;
		public String range;
		
		/**
		 * Leaves name, kind and range null.
		 */
		public SkillInfo() {
			
		}
		
		public SkillInfo(String name, String kind, String range) {
			this.name = name;
			this.kind = kind;
			this.range = range;
		}
	}
	
	/**
	 * Holds a name and its skills in the order they were passed. Each instance creates its own
	 * list.
	 */
	public static class ClassInfo {
		
		public String name;
		public List<SkillInfo> skills = new ArrayList<SkillInfo>();
		
		/**
		 * Both constructors append the arguments as given, null included, so skills holds exactly
		 * three or four entries.
		 */
		public ClassInfo(String name, SkillInfo sk1, SkillInfo sk2, SkillInfo sk3) {
			this.name = name;
			this.skills.add(sk1);
			this.skills.add(sk2);
			this.skills.add(sk3);
		}
		
		public ClassInfo(String name, SkillInfo sk1, SkillInfo sk2, SkillInfo sk3, SkillInfo sk4) {
			this.name = name;
			this.skills.add(sk1);
			this.skills.add(sk2);
			this.skills.add(sk3);
			this.skills.add(sk4);
		}
	}
	
	public static final int TYPE_ALLIANCE = 1;
	public static final int TYPE_HORDE = 2;
	/**
	 * FACTIONS and FACTION_IDS are parallel arrays: index 0 pairs the first label with id 1 and
	 * index 1 pairs the second with id 2. These ids are the same values as TYPE_ALLIANCE and
	 * TYPE_HORDE.
	 */
	public static String[] FACTIONS = { "联盟", "部落" };
	public static int[] FACTION_IDS = { 1, 2 };
	
	public static class ProfessionInfo {
		public String code;
		public String name;
		public String armorType;  // 护甲类型
		
		public ProfessionInfo(String code, String name, String armorType) {
			this.code = code;
			this.name = name;
			this.armorType = armorType;
		}
	}
	
	/**
	 * Eleven entries, and each armorType is one of the four ARMOR_TYPES labels. getArmorType scans
	 * them in this order and returns the first name match.
	 */
	public static ProfessionInfo[] PROFESSIONS = {
		new ProfessionInfo("zs", "战士", "板甲"),
		new ProfessionInfo("dk", "死亡骑士", "板甲"),
		new ProfessionInfo("sq", "圣骑士", "板甲"),
		new ProfessionInfo("sm", "萨满", "锁甲"),
		new ProfessionInfo("lr", "猎人", "锁甲"),
		new ProfessionInfo("fs", "法师", "布甲"),
		new ProfessionInfo("ss", "术士", "布甲"),
		new ProfessionInfo("ms", "牧师", "布甲"),
		new ProfessionInfo("dly", "德鲁伊", "皮甲"),
		new ProfessionInfo("dz", "潜行者", "皮甲"),
		new ProfessionInfo("ws", "武僧", "皮甲")
		};
	
	public static String[] ARMOR_TYPES = {
		"板甲", "锁甲", "皮甲", "布甲"
	};
	
	/**
	 * Eleven entries, listed in a different order from PROFESSIONS. One entry has four skills and
	 * the rest have three.
	 */
	public static ClassInfo[] CLASSES = {
		new ClassInfo("战士",
			new SkillInfo("防御", "坦克", ""),
			new SkillInfo("狂暴", "输出", "近战"),
			new SkillInfo("武器", "输出", "近战")
			),
			
		new ClassInfo("死亡骑士",
			new SkillInfo("鲜血", "坦克", ""),
			new SkillInfo("冰霜", "输出", "近战"),
			new SkillInfo("邪恶", "输出", "近战")
			),
			
		new ClassInfo("圣骑士",
			new SkillInfo("神圣", "治疗", ""),
			new SkillInfo("防护", "坦克", ""),
			new SkillInfo("惩戒", "输出", "近战")
			),
			
		new ClassInfo("猎人",
			new SkillInfo("兽王", "输出", "远程"),
			new SkillInfo("射击", "输出", "远程"),
			new SkillInfo("生存", "输出", "远程")
			),
			
		new ClassInfo("法师",
			new SkillInfo("奥术", "输出", "远程"),
			new SkillInfo("火焰", "输出", "远程"),
			new SkillInfo("冰霜", "输出", "远程")
			),
			
		new ClassInfo("牧师",
			new SkillInfo("戒律", "治疗", ""),
			new SkillInfo("神圣", "治疗", ""),
			new SkillInfo("", "输出", "远程")
			),

		new ClassInfo("术士",
			new SkillInfo("毁灭", "输出", "远程"),
			new SkillInfo("恶魔", "输出", "远程"),
			new SkillInfo("痛苦", "输出", "远程")
			),
			
		new ClassInfo("萨满",
			new SkillInfo("元素", "输出", "远程"),
			new SkillInfo("增强", "输出", "近战"),
			new SkillInfo("恢复", "治疗", "")
			),
			
			
		new ClassInfo("德鲁伊",
			new SkillInfo("平衡", "输出", "远程"),
			new SkillInfo("恢复", "治疗", ""),
			new SkillInfo("守护", "坦克", ""),
			new SkillInfo("野性", "输出", "近战")
			),
			
		new ClassInfo("潜行者",
			new SkillInfo("刺杀", "输出", "近战"),
			new SkillInfo("战斗", "输出", "近战"),
			new SkillInfo("敏锐", "输出", "近战")
			),
			
		new ClassInfo("武僧",
			new SkillInfo("酿酒", "坦克", ""),
			new SkillInfo("踏风", "输出", "近战"),
			new SkillInfo("织雾", "治疗", "")
			)
	};
	
	// 种族
	public static String[] HORDE_RACES = { "血精灵", "兽人", "牛头人", "巨魔", "亡灵", "地精", "熊猫" };
	/**
	 * Both race arrays have seven entries and end with the same label.
	 */
	public static String[] ALLIANCE_RACES = {"人类", "暗夜精灵", "侏儒", "矮人", "狼人", "德莱尼", "熊猫"};
	
	// 专业技能
	public static String[] TRADE_SKILLS = { "采矿", "草药", "剥皮", "制皮", "工程", "锻造", "裁缝", "附魔", "铭文", "炼金", "珠宝" };
	/**
	 * Holds four extra labels followed by all eleven TRADE_SKILLS labels in the same order.
	 */
	public static String[] PROFESSION_SKILLS = { "钓鱼", "急救", "烹饪", "考古", "采矿", "草药", "剥皮", "制皮", "工程", "锻造", "裁缝", "附魔", "铭文", "炼金", "珠宝"};
	
	/**
	 * Linear scan with case-sensitive equals that returns the first entry with a matching name, or
	 * null. A null name throws NullPointerException because equals is called on it.
	 */
	public static ClassInfo findClass(String name) {
		int size = CLASSES.length;
		for (int i=0; i<size; ++i) {
			if (name.equals(CLASSES[i].name)) {
				return CLASSES[i];
			}
		}
		return null;
	}
	
	/**
	 * Compares against the profession's display name, not its code.
	 */
	public static String getArmorType(String professionName) {
		// Uses equalsIgnoreCase, which returns false for null, so a null argument matches nothing
		// and yields null. For example, "萨满" returns "锁甲".
		int size = PROFESSIONS.length;
		for (int i=0; i<size; ++i) {
			ProfessionInfo profession = PROFESSIONS[i];
			if (profession.name.equalsIgnoreCase(professionName)) {
				return profession.armorType;
			}
		}
		return null;
	}
}
