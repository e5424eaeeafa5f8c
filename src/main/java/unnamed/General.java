package unnamed;

/**
 * One general's record: base stats from the data tables, progress and equipment.
 */
public class General
{
	/**
	 * Gold to deploy a general, by unit class: lord, infantry, cavalry, archer, catapult,
	 * strategist, dancer, supply.
	 */
	private static final int[] classCosts = { 120, 50, 80, 60, 120, 100, 80, 80 };

	public int id;
	public String name;
	public int unitClass;
	public int level;
	public int exp;
	public int attack;
	public int secondaryAttack;
	public int defense;
	public int speed;
	public int range;
	public int maxRange;
	public int cost;
	public int imageId;
	public int[] skills;
	public boolean deployed;
	public int equipSlot1 = -1;
	public int equipSlot2 = -1;
	public int equipSlot3 = -1;

	public General(int id)
	{
		this.id = id;
		name = GameData.generalNames[id];
		unitClass = GameData.unitTypes[id];
		level = GameData.baseLevels[id];
		exp = (level - 1) * 1000;
		attack = GameData.baseAttacks[id];
		defense = UnitTable.baseDefenses[id];
		speed = GameData.baseSpeeds[id];
		range = UnitTable.baseRanges[id];
		maxRange = UnitTable.maxRanges[id];
		cost = classCosts[unitClass];
		imageId = GameData.generalImageIds[id];
		skills = new int[GameData.generalSkills[id].length];
		System.arraycopy(GameData.generalSkills[id], 0, skills, 0, skills.length);
		updateStats();
	}

	/**
	 * Derives from level what a class change would have set: the secondary attack and, for each
	 * class change passed, one more range tile (catapults keep theirs).
	 */
	public void updateStats()
	{
		secondaryAttack = id != 0 ? attack * 4 / 5 : attack * 2 / 5;
		range = UnitTable.baseRanges[id];
		if (unitClass != 4)
		{
			if (level >= 15) range++;
			if (level >= 30) range++;
		}
	}
}
