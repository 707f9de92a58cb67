/*
 * Runs a turn-based battle between the party units and a group of enemy units. loadBattle seats
 * both sides. update advances a state machine each time it is called, render draws the field plus
 * an overlay for the current state, and onKey drives the player's menus. In each round, state 1
 * picks the fastest living unit that has not yet acted, and state 5 settles poison and stun. Then
 * the command menu (state 2) or the enemy AI (state 3) chooses a skill, and loadStage and
 * computeDamageTargets fill the target list and per-hit damage. State 6 plays the skill through
 * updateAction, whose phase counter lands damage and status and finally calls finishUnitTurn to
 * return to state 1. Items take the same route through state 8, and once one side is down, state
 * 10 pays out gold, experience, levels and cards.
 */
import java.util.Vector;

public final class BattleScene
{
	/**
	 * Static but assigned in the constructor, so every BattleScene shares the Game of the most
	 * recently built instance.
	 */
	private static Game game;
	private HudState panel;

	Unit[] ownUnits;           // 我方队伍
	Unit[] enemyUnits;         // 敌方队伍
	public PlayerRecord currentSkill; // 当前使用的技能
	private PlayerRecord currentItem; // 当前使用的道具

	/**
	 * Reused in three ways: as the target cursor in state 4, as a ten-call countdown in state 0
	 * and on defeat, and as the results stage in state 10 (0 for rewards, 1 to 49 for level-ups,
	 * 51 for cards, 52 to finish).
	 */
	static int      targetIndex   = 0; // 手动选择的目标下标
	byte            skillType;         // 技能目标类型
	/**
	 * A step counter shared by several flows: the action timeline in updateAction and
	 * updateItemUse, the poison and stun steps in state 5, and the slide-in step of the results
	 * panels.
	 */
	static int      phase         = 0; // 当前动作阶段（每个动作有固定步骤）
	/**
	 * setState copies this into previousState before changing it, and state 4 uses that copy to
	 * return to the menu it was opened from.
	 */
	private byte    state         = 0; // 战斗状态
	private byte    previousState = 0; // 上一个状态（用于返回）
	public static int gameResult;    // 战斗结果（1=胜利，0/2=失败）

	static boolean canFlee = true;     // 是否允许逃跑
	static boolean noMenu = false;     // 为真时全灭后不弹出菜单，直接进入结算
	private static boolean  autoMode       = false; // 自动战斗模式
	private static int      roundCounter   = 0;     // 回合计数
	static boolean skipAnimation;      // 为真时暂停战斗逻辑并隐藏战斗界面

	private static boolean  escapeSucceeded = false; // 逃跑是否成功

	/**
	 * Filled by loadStage from the target type and targetSlot. tryCounterAttack replaces it with a
	 * one-element list holding the original attacker.
	 */
	private Unit[]  targets;       // 技能作用的目标列表
	/**
	 * Advanced only by applyEffects, once per call. The frame numbers in the skill's payload are
	 * compared against it to decide when each hit lands.
	 */
	private int     actionFrame;   // 当前动画时间点（技能每帧推进）
	/**
	 * Set when the action has reached phase 8 and neither a follow-up nor a counter fires. While
	 * it is set, updateAction runs the end-of-turn regen steps from phase 10 to 30.
	 */
	private boolean specialPhase;  // 行动收尾阶段（回复 HP/MP 后结束回合）
	private boolean followUpTriggered; // 本次行动是否已触发追加攻击
	/**
	 * True while a counterattack plays. activeSlot then names the counterattacker, and
	 * finishUnitTurn restores that unit's hasActed so the counter does not use up its own turn.
	 */
	private boolean substituted;   // 当前是否为被攻击方的反击

	/**
	 * Index of the chosen unit within its side. After a counter swap it holds the original
	 * attacker's slot code, with 10 added for enemies.
	 */
	private byte targetSlot;               // 当前指定目标的下标
	public static final short[] tabIndices = {0, 1, 2}; // 战斗背景图编号

	/**
	 * Row 0 holds per-frame x offsets and row 1 holds per-frame y offsets for floating numbers and
	 * marks. An effect lives for as many frames as row 0 has entries, nine here, rising 35 pixels
	 * by the end.
	 */
	private byte[][] animOffsets = {
	    {0, 0, 0, 0, 0, 0, 0, 0, 0},
	    {0, -12, -18, -26, -30, -32, -35, -35, -35}
	};

	/**
	 * Each entry is an int[6] of value, variant, x, y, frame index and depth. addEffect appends
	 * entries, and render draws them and removes them when their frames run out.
	 */
	private Vector effectQueue = new Vector();

	/**
	 * Command cursor for the six icons of state 2. onKey clamps it to the range 0 to 5 without
	 * wrapping.
	 */
	private static int menuIndex; // 手动菜单当前选中项

	byte activeSlot = 0; // 当前正在行动的单位下标（<10 为我方，>=10 为敌方）

	// 奖励与结算
	private byte    expMultiplier  = 1; // 经验倍率
	/**
	 * Package-visible. draw_all multiplies the summed enemy gold by it, and loadBattle does not
	 * reset it.
	 */
	byte    goldMultiplier = 1; // 金钱倍率
	private boolean levelUpPending;     // 是否存在待结算的等级提升
	/**
	 * Snapshot of each party slot's level, taken at the first level-up of a battle.
	 * handleCardReward compares it with the current levels, and its size of 3 limits it to three
	 * party slots.
	 */
	private byte[]  levelsBefore   = new byte[3]; // 战前等级记录（用于卡奖励）

	/**
	 * A null value means there is nothing to show. handleLevelUp and handleCardReward treat null
	 * after their first step as "this stage is done".
	 */
	private String[] messages; // 结算提示文本

	/**
	 * Counts up to 3 in showResultText and is reset to 0 by a key press in state 10.
	 */
	private int scrollIndex; // 结算滚动阶段

	// 背包数据
	private Vector itemList;    // 可用物品列表
	/**
	 * Parallel to itemList: the entry at the same position is the bag index of that item, boxed as
	 * an Integer, which useItem passes to the Game bag methods.
	 */
	private Vector itemIndexes; // 物品对应的背包下标

	/**
	 * Keeps the Game in the shared static field and caches the HUD singleton for panel drawing and
	 * list cursors.
	 */
	public BattleScene(Game g)
	{
		game = g;
		panel = HudState.instance;
	}

	/** 释放战斗使用的单位、技能与道具引用 */
	public final void releaseUnits()
	{
		ownUnits = null;
		enemyUnits = null;
		currentSkill = null;
		currentItem = null;
	}

	/** 载入战斗：填充我方与敌方队伍并摆放站位 */
	public final void loadBattle(byte[] partyIndexes, byte[][] formationData)
	{
		// A slot stays null when its party index is above 3. The placement and reset loops below
		// read every slot, so callers must pass only indexes from 0 to 3.
		ownUnits = new Unit[partyIndexes.length];
		for (int i = 0; i < partyIndexes.length; i++)
		{
			if (partyIndexes[i] <= 3)
			{
				ownUnits[i] = Game.units[partyIndexes[i]];
			}
		}
		// Each enemy is a fresh Unit. Row i of formationData supplies two values to initEnemy, and
		// the reward name and kind are taken by the same position i from the Game arrays, so those
		// arrays need at least as many entries as there are enemies.
		enemyUnits = new Unit[formationData.length];
		for (int i = 0; i < formationData.length; i++)
		{
			enemyUnits[i] = new Unit(game);
			enemyUnits[i].initEnemy(formationData[i][0], formationData[i][1], Game.rewardNames[i], Game.rewardKinds[i]);
		}
		game.pendingFlag = false;
		BattleScene bs = this;
		// The party stands at the right edge and enemies at mirrored x 65 or 40. With three units,
		// the middle one stands forward to form a wedge. Sides of any other size keep their
		// existing coordinates.
		switch (ownUnits.length)
		{
		case 1:
			bs.ownUnits[0].posX = MapRenderer.screenWidth - 65;
			bs.ownUnits[0].posY = 190;
			break;
		case 2:
			bs.ownUnits[0].posX = MapRenderer.screenWidth - 65;
			bs.ownUnits[0].posY = 160;
			bs.ownUnits[1].posX = MapRenderer.screenWidth - 65;
			bs.ownUnits[1].posY = 225;
			break;
		case 3:
			bs.ownUnits[0].posX = MapRenderer.screenWidth - 65;
			bs.ownUnits[0].posY = 160;
			bs.ownUnits[1].posX = MapRenderer.screenWidth - 40;
			bs.ownUnits[1].posY = 190;
			bs.ownUnits[2].posX = MapRenderer.screenWidth - 65;
			bs.ownUnits[2].posY = 225;
			break;
		}
		switch (bs.enemyUnits.length)
		{
		case 1:
			bs.enemyUnits[0].posX = 65;
			bs.enemyUnits[0].posY = 190;
			break;
		case 2:
			bs.enemyUnits[0].posX = 65;
			bs.enemyUnits[0].posY = 160;
			bs.enemyUnits[1].posX = 65;
			bs.enemyUnits[1].posY = 225;
			break;
		case 3:
			bs.enemyUnits[0].posX = 65;
			bs.enemyUnits[0].posY = 160;
			bs.enemyUnits[1].posX = 40;
			bs.enemyUnits[1].posY = 190;
			bs.enemyUnits[2].posX = 65;
			bs.enemyUnits[2].posY = 225;
			break;
		}
		// homeX and homeY remember the starting spot so a failed escape can put the unit back. The
		// random frame puts party idle animations out of step with each other.
		for (int j = 0; j < bs.ownUnits.length; j++)
		{
			bs.ownUnits[j].homeX = bs.ownUnits[j].posX;
			bs.ownUnits[j].homeY = bs.ownUnits[j].posY;
			bs.ownUnits[j].isEnemy = false;
			bs.ownUnits[j].setAction((byte) 0);
			bs.ownUnits[j].frame = Game.randomIndex(7);
			bs.ownUnits[j].damageGauge = 0;
			bs.ownUnits[j].hasActed = false;
			resetStatus(bs.ownUnits[j]);
		}
		for (int j = 0; j < bs.enemyUnits.length; j++)
		{
			bs.enemyUnits[j].homeX = bs.enemyUnits[j].posX;
			bs.enemyUnits[j].homeY = bs.enemyUnits[j].posY;
			bs.enemyUnits[j].isEnemy = true;
			bs.enemyUnits[j].setAction((byte) 0);
			bs.enemyUnits[j].hasActed = false;
			resetStatus(bs.enemyUnits[j]);
		}
		bs.resetUnitFlags();
		resetUnitFlags();
		autoMode = false;
		escapeSucceeded = false;
		// roundCounter restarts at 0, so the round-based enemy patterns in state 3 always begin
		// from the same point of their cycle.
		Game.inBattle = true;
		roundCounter = 0;
		actionFrame = 0;
		menuIndex = 0;
	}

	/** 清除单位的命中与攻击附加标志 */
	private void resetUnitFlags()
	{
		// Clears the per-action roll flags and drops damageValues. This runs at load and at every
		// finishUnitTurn, so rolls from one action never carry into the next.
		for (int i = 0; i < ownUnits.length; i++)
		{
			ownUnits[i].heavyHit = false;
			ownUnits[i].poisonHit = false;
			ownUnits[i].stunHit = false;
			ownUnits[i].criticalHit = false;
			ownUnits[i].hit = false;
			ownUnits[i].damageValues = null;
		}
		for (int j = 0; j < enemyUnits.length; j++)
		{
			enemyUnits[j].heavyHit = false;
			enemyUnits[j].criticalHit = false;
			enemyUnits[j].hit = false;
			enemyUnits[j].damageValues = null;
		}
	}

	/** 切换战斗状态（保留上一个状态） */
	public final void setState(byte newState)
	{
		// targetIndex is zeroed on every state change, so callers that need a particular cursor
		// position set it after calling setState, as onKey does with getTargetIndex.
		targetIndex = 0;
		previousState = state;
		state = newState;
	}

	/** 载入技能并记录其目标类型 */
	final void loadSkill(int skillId)
	{
		// currentSkill ends up pointing at the shared table entry itself, so a write such as the
		// hp assignment for normal attacks in onKey changes Game.skills for every later use.
		currentSkill = null;
		currentSkill = new PlayerRecord(game);
		currentSkill = Game.skills[skillId];
		skillType = currentSkill.target;
	}

	/** 按职业取得普通攻击的技能编号 */
	private static byte getBasicAttackSkill(Unit unit)
	{
		// Job 0 maps to skill 0, job 1 to skill 5 and job 2 to skill 10. Any other job falls back
		// to 0.
		switch (unit.jobType)
		{
		case 0:
			return 0;
		case 1:
			return 5;
		case 2:
			return 10;
		}
		return 0;
	}

	/** 根据技能范围载入实际目标列表 */
	final void loadStage(int stackPos)
	{
		// stackPos is the skill's target type. Types 0, 1 and 7 take one unit of the actor's own
		// side and type 4 takes one of the other side. Types 3 and 6 take every living unit of the
		// own or other side, types 2 and 5 take pairs, and type 8 takes everyone, fallen included.
		targets = null;
		switch (stackPos)
		{
		case 0:
		case 1:
		case 7:
			targets = new Unit[1];
			targets[0] = activeSlot < 10 ? ownUnits[targetSlot] : enemyUnits[targetSlot];
			break;
		case 3:
		{
			targets = new Unit[countAlive(activeSlot < 10 ? ownUnits : enemyUnits)];
			if (activeSlot < 10)
			{
				// j2 counts the fallen units skipped so far, so the inner scan resumes after the
				// last unit picked. Example: own HP {0, 50, 40} gives two targets. For i=0, slot 0
				// is skipped and j2 becomes 1, then slot 1 is picked. For i=1 the scan starts at
				// 1+1=2 and picks slot 2.
				byte j2 = 0;
				for (int i = 0; i < targets.length; i++)
				{
					for (int j = i + j2; j < ownUnits.length; j++)
					{
						if (ownUnits[j].hp > 0)
						{
							targets[i] = ownUnits[j];
							break;
						}
						else
						{
							j2++;
						}
					}
				}
			}
			else
			{
				byte j2 = 0;
				for (int i = 0; i < targets.length; i++)
				{
					for (int j = i + j2; j < enemyUnits.length; j++)
					{
						if (enemyUnits[j].hp > 0)
						{
							targets[i] = enemyUnits[j];
							break;
						}
						else
						{
							j2++;
						}
					}
				}
			}
			break;
		}
		case 4:
			targets = new Unit[1];
			targets[0] = activeSlot < 10 ? enemyUnits[targetSlot] : ownUnits[targetSlot];
			break;
		case 2:
		case 5:
		{
			// Type 2 takes two of the caster's own side, type 5 two of the other side.
			boolean foe = (activeSlot < 10) == (stackPos == 5);
			// m is the number of living units on the chosen side. It decides whether the list
			// holds one entry or two.
			byte m = countAlive(foe ? enemyUnits : ownUnits);
			targets = new Unit[m > 1 ? 2 : 1];
			// With one survivor, targetSlot is overwritten by that survivor's index, whatever the
			// player pointed at.
			if (m == 1)
			{
				targetSlot = findAliveUnit(foe, 0);
				targets[0] = foe ? enemyUnits[targetSlot] : ownUnits[targetSlot];
			}
			else if (m == 2 && (foe ? enemyUnits.length == 2 : ownUnits.length == 2))
			{
				targets[0] = foe ? enemyUnits[0] : ownUnits[0];
				targets[1] = foe ? enemyUnits[1] : ownUnits[1];
			}
			else
			{
				// On a three-unit side, slot 0 selects units 0 and 1, slot 1 selects 1 and 2, and
				// slot 2 selects the outer pair 0 and 2. This matches the indexes that
				// getTargetIndex returns and that drawTargets highlights.
				if (targetSlot == 0 || targetSlot == 1)
				{
					targets[0] = foe ? enemyUnits[targetSlot] : ownUnits[targetSlot];
					targets[1] = foe ? enemyUnits[targetSlot + 1] : ownUnits[targetSlot + 1];
				}
				if (targetSlot == 2)
				{
					targets[0] = foe ? enemyUnits[0] : ownUnits[0];
					targets[1] = foe ? enemyUnits[2] : ownUnits[2];
				}
			}
			break;
		}
		case 6:
		{
			targets = new Unit[countAlive(activeSlot < 10 ? enemyUnits : ownUnits)];
			if (activeSlot < 10)
			{
				byte j2 = 0;
				for (int i = 0; i < targets.length; i++)
				{
					for (int j = i + j2; j < enemyUnits.length; j++)
					{
						if (enemyUnits[j].hp > 0)
						{
							targets[i] = enemyUnits[j];
							break;
						}
						else
						{
							j2++;
						}
					}
				}
			}
			else
			{
				byte j2 = 0;
				for (int i = 0; i < targets.length; i++)
				{
					for (int j = i + j2; j < ownUnits.length; j++)
					{
						if (ownUnits[j].hp > 0)
						{
							targets[i] = ownUnits[j];
							break;
						}
						else
						{
							j2++;
						}
					}
				}
			}
			break;
		}
		case 8:
		{
			// Party units come first, then enemies, fallen ones included. computeDamageTargets
			// decides per unit whether it is hit.
			targets = new Unit[ownUnits.length + enemyUnits.length];
			for (int i = 0; i < ownUnits.length; i++)
			{
				targets[i] = ownUnits[i];
			}
			for (int j = ownUnits.length; j < targets.length; j++)
			{
				targets[j] = enemyUnits[j - ownUnits.length];
			}
			break;
		}
		}
	}

	/** 计算命中、暴击、附加状态，并为每个目标生成伤害列表 */
	final void computeDamageTargets(Unit attacker)
	{
		for (int i = 0; i < targets.length; i++)
		{
			// There is one damage value per entry in payload. applyEffects indexes damageValues
			// by the same frame number.
			targets[i].damageValues = new int[currentSkill.payload.length];
			// For every kind except 1, the target is hit when alive, or always under target type
			// 7, which canUseOnTarget reserves for fallen allies. The attacker's crit, heavy,
			// poison and stun flags are cleared, so none of those extras apply.
			if (currentSkill.kind != 1)
			{
				targets[i].hit = (targets[i].hp > 0 || skillType == 7);
				attacker.criticalHit = false;
				attacker.heavyHit = false;
				attacker.poisonHit = false;
				attacker.stunHit = false;
			}
			else
			{
				// A kind 1 attack misses when the evasion roll succeeds, but a stunned target (row
				// 3 turns above 0) cannot evade. The extra rolls only count on a hit, and heavy
				// hits also need canFlee. The flags live on the attacker and are overwritten per
				// target, so after the loop they hold the last target's rolls, which applyEffects
				// then uses for every target.
				targets[i].hit = !(SpriteRenderer.rand(targets[i].evasionRate) && targets[i].status[3][0] == 0) && targets[i].hp > 0;
				attacker.criticalHit = (SpriteRenderer.rand(attacker.critRate) && targets[i].hit);
				attacker.heavyHit = (SpriteRenderer.rand(attacker.heavyRate) && targets[i].hit && canFlee);
				attacker.poisonHit = (SpriteRenderer.rand(attacker.poisonRate) && targets[i].hit);
				attacker.stunHit = (SpriteRenderer.rand(attacker.stunRate) && targets[i].hit);
			}
			// Fills one value for each payload entry of this target, computing every entry
			// separately.
			calculateSkillDamage(attacker, targets[i], currentSkill);
		}
	}

	/** 按技能种类为目标的每一段效果计算数值 */
	private static void calculateSkillDamage(Unit attacker, Unit target, PlayerRecord skill)
	{
		// Kind 0 damage is floored at 1. Kinds 1 and 2 use damageFull with true and kind 3 with
		// false. Kind 4 is left unfloored, because applyEffects adds kind 4 values to HP, so
		// positive values heal and negative ones harm. Unknown kinds give 0, which addEffect later
		// refuses to show.
		for (int i = 0; i < target.damageValues.length; i++)
		{
			switch (skill.kind)
			{
			case 0:
				target.damageValues[i] = Math.max(Game.damageFromSkill(attacker, target, skill), 1);
				break;
			case 1:
			case 2:
				target.damageValues[i] = Game.damageFull(attacker, target, skill, true);
				break;
			case 3:
				target.damageValues[i] = Game.damageFull(attacker, target, skill, false);
				break;
			case 4:
				target.damageValues[i] = Game.damageFromSkill(attacker, target, skill);
				break;
			default:
				target.damageValues[i] = 0;
				break;
			}
		}
	}

	/** 仅在动作不同时切换单位动作 */
	private static void changeUnitState(Unit unit, byte to_state)
	{
		// Calls setAction only when the action differs, so code that repeats every call can keep
		// asking for the same action without disturbing one already running.
		if (unit.action == to_state)
		{
			return;
		}
		unit.setAction(to_state);
	}

	/** 结束单位回合：复位回合标志，回到行动顺序判定 */
	private void finishUnitTurn(Unit actor)
	{
		// Ends the acting unit's turn and returns to turn selection in state 1. During a counter,
		// the counterattacker's hasActed is put back to what it was before, so a unit that
		// counters on the enemy's turn still gets its own turn.
		boolean attackFlag = actor.hasActed;
		actor.hasActed = true;
		setState((byte) 1);
		actionFrame = 0;
		resetUnitFlags();
		phase = 0;
		menuIndex = 0;
		if (substituted)
		{
			actor.hasActed = attackFlag;
		}
		substituted = false;
	}

	/** 检测我方全灭 */
	private boolean isPlayerTeamDown()
	{
		for (int i = 0; i < ownUnits.length; i++)
		{
			if (ownUnits[i].hp > 0)
			{
				return false;
			}
		}
		return true;
	}

	/** 行动速度（含速度状态加成） */
	private static int getSpeed(Unit u)
	{
		// Row 6 slot 1 is a percentage bonus. Example: speed 40 with bonus 50 gives 40 * 150 / 100
		// = 60, and a bonus of -25 gives 30.
		return u.speed * (100 + u.status[6][1]) / 100;
	}

	/** 根据技能类型选择默认目标（电脑用） */
	private byte pickTarget(byte targetType)
	{
		// Chooses the target slot for the enemy AI. Type 0 targets the enemy itself, type 1 a
		// random living fellow enemy and type 4 a random living party member. Other types return
		// 0, which loadStage ignores for the area types 3, 6 and 8.
		byte targetIndex = 0;
		switch (targetType)
		{
		case 0:
			targetIndex = (byte) (activeSlot - 10);
			break;
		case 1:
		{
			// Redraws until a living unit comes up, so at least one enemy must be alive or this
			// never ends.
			for (targetIndex = (byte) Game.randomIndex(enemyUnits.length - 1); enemyUnits[targetIndex].hp <= 0; targetIndex = (byte) Game.randomIndex(enemyUnits.length - 1))
			{
			}
			break;
		}
		case 4:
		{
			for (targetIndex = (byte) Game.randomIndex(ownUnits.length - 1); ownUnits[targetIndex].hp <= 0; targetIndex = (byte) Game.randomIndex(ownUnits.length - 1))
			{
			}
			break;
		}
		case 3:
		case 6:
		case 8:
			targetIndex = 0;
			break;
		}
		return targetIndex;
	}

	/** 统计存活单位数量 */
	private static byte countAlive(Unit[] units)
	{
		byte aliveCount = 0;
		for (int i = 0; i < units.length; i++)
		{
			if (units[i].hp > 0)
			{
				aliveCount++;
			}
		}
		return aliveCount;
	}

	/** 动画关键帧调度（近身/远程/逃跑等） */
	private void updateAction(Unit self_unit)
	{
		// Called once per update in state 6. The skill tier picks the motion, and phase selects
		// the step within it. Branches for phase 0 and 1 repeat their work on every call while
		// phase stays there, and several of them call applyEffects each time, which is what
		// advances actionFrame.
		switch (currentSkill.tier)
		{
		case 0:
		{
			if (phase == 0)
			{
				// The offset from getTypeOffset sits inside the false branch of the ternary, so it
				// only applies when approaching a party unit. Example: model 0 attacking a party
				// unit at x 300 stops at 300 + (-20 - 25) = 255, while against an enemy at x 65 it
				// stops at 115.
				self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 50 : -20 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				changeUnitState(self_unit, (byte) 5);
				// A missed normal attack puts the target into action 7 at once, before the
				// attacker's hit frames run.
				if (currentSkill.kind == 1 && !targets[0].hit)
				{
					changeUnitState(targets[0], (byte) 7);
				}
				applyEffects(self_unit);
				if (currentSkill.kind != 1)
				{
					showMessage(currentSkill.label);
				}
			}
			else if (phase == 1)
			{
				// A party unit with model 2 skips action 6. It goes straight to idle and advances
				// to phase 2 itself.
				if (self_unit.modelType != 2 || self_unit.isEnemy)
				{
					changeUnitState(self_unit, (byte) 6);
				}
				else
				{
					phase++;
					changeUnitState(self_unit, (byte) 0);
				}
			}
			break;
		}
		case 1:
		{
			if (phase == 0)
			{
				self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 60 : -60), targets[0].posY);
				// The moveTo calls are applied in order, so each later matching rule overrides the
				// earlier ones: model 1 beats job 2, and job 2 beats the compact-layout rule.
				if (Game.compactLayout && self_unit.jobType == 1)
				{
					self_unit.moveTo(self_unit.posX, 110);
				}
				if (self_unit.jobType == 2)
				{
					self_unit.moveTo(targets[0].posX, targets[0].posY);
				}
				if (self_unit.modelType == 1)
				{
					self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 70 : -20 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				}
				changeUnitState(self_unit, (byte) 8);
				applyEffects(self_unit);
				showMessage(currentSkill.label);
			}
			else if (phase == 1)
			{
				changeUnitState(self_unit, (byte) 0);
				phase++;
			}
			break;
		}
		case 2:
		{
			if (phase == 0)
			{
				self_unit.moveTo(MapRenderer.screenWidth / 2, 190);
				if (Game.compactLayout && self_unit.jobType == 1)
				{
					self_unit.moveTo(MapRenderer.screenWidth / 2, 100);
				}
				if (self_unit.jobType == 1)
				{
					self_unit.moveTo(targets[0].posX, targets[0].posY);
				}
				if (self_unit.modelType == 2 || self_unit.modelType == 4)
				{
					self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 30 : -20 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				}
				changeUnitState(self_unit, (byte) 9);
				applyEffects(self_unit);
				showMessage(currentSkill.label);
			}
			else if (phase == 1)
			{
				// For every skill except the one with this name, phase 1 advances to 2 here with
				// action 6. For that skill the unit is only set idle and phase is not raised in
				// this branch.
				if (!currentSkill.label.equals("月轮断空"))
				{
					phase++;
					changeUnitState(self_unit, (byte) 6);
				}
				changeUnitState(self_unit, (byte) 0);
			}
			break;
		}
		case 3:
		{
			if (phase == 0)
			{
				self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 70 : -20 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				if (self_unit.modelType == 0)
				{
					self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 85 : -20 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				}
				if (self_unit.modelType == 6)
				{
					self_unit.moveTo(targets[0].posX - 50, targets[0].posY);
				}
				changeUnitState(self_unit, (byte) 9);
				showMessage(currentSkill.label);
			}
			else if (phase == 1)
			{
				if (currentSkill.hp != 0)
				{
					// The skill's hp field is used here as an effect id (onKey sets it to 30 for
					// normal attacks). The last argument is 1 when an enemy casts and 0 when a
					// party unit casts.
					game.playUnitEffect(currentSkill.hp, targets, self_unit.isEnemy ? 1 : 0);
				}
				applyEffects(self_unit);
			}
			if (phase == 2)
			{
				changeUnitState(self_unit, (byte) 6);
			}
			break;
		}
		case 4:
		{
			if (phase == 0)
			{
				// Tier 4 holds pose 12 in phase 0. Phase 1 plays the effect, applies hits and
				// raises phase to 2 within the same call.
				changeUnitState(self_unit, (byte) 12);
				showMessage(currentSkill.label);
			}
			else if (phase == 1)
			{
				changeUnitState(self_unit, (byte) 0);
				if (currentSkill.hp != 0)
				{
					game.playUnitEffect(currentSkill.hp, targets, self_unit.isEnemy ? 1 : 0);
				}
				applyEffects(self_unit);
				showMessage(currentSkill.label);
				phase++;
			}
			else if (phase == 3)
			{
			}
			break;
		}
		case 5:
		case 6:
		{
			if (phase == 0)
			{
				changeUnitState(self_unit, (byte) 12);
				showMessage(currentSkill.label);
			}
			else if (phase == 1)
			{
				if (self_unit.modelType == 16 || self_unit.modelType == 8 || self_unit.modelType == 10)
				{
					self_unit.moveTo(targets[0].posX - 20, targets[0].posY);
				}
				else if (self_unit.modelType == 5)
				{
					self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 80 : 5 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				}
				else if (self_unit.modelType == 11)
				{
					self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 80 : -70 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				}
				else
				{
					self_unit.moveTo(targets[0].posX + (targets[0].isEnemy ? 50 : -20 + getTypeOffset(self_unit.modelType)), targets[0].posY);
				}
				changeUnitState(self_unit, (byte) 1);
				if (currentSkill.hp != 0)
				{
					// Tier 5 plays an effect on the targets, while tier 6 plays one screen-wide
					// effect.
					if (currentSkill.tier == 5)
					{
						game.playUnitEffect(currentSkill.hp, targets, self_unit.isEnemy ? 1 : 0);
					}
					else
					{
						game.playScreenEffect(currentSkill.hp, self_unit.isEnemy ? 1 : 0);
					}
				}
				applyEffects(self_unit);
				showMessage(currentSkill.label);
			}
			else if (phase >= 2)
			{
				// Enemy casters return to idle only when phase reaches 3, while party casters idle
				// on every call from phase 2 on.
				if (self_unit.isEnemy)
				{
					if (phase == 3)
					{
						changeUnitState(self_unit, (byte) 0);
					}
				}
				else
				{
					changeUnitState(self_unit, (byte) 0);
				}
			}
			break;
		}
		case 7:
		{
			if (phase == 0)
			{
				changeUnitState(self_unit, (byte) 7);
				showMessage(currentSkill.label);
				// The escape roll is made once, on frame 1 of the flee animation, against
				// escapeRate. The result is held in escapeSucceeded until frame 9.
				if (self_unit.frame == 1)
				{
					escapeSucceeded = SpriteRenderer.rand(self_unit.escapeRate);
				}
				// From frame 9, a success leaves the battle through HUD state 14. A failure shows
				// its message only on frame 9.
				if (self_unit.frame >= 9)
				{
					if (escapeSucceeded)
					{
						//逃跑成功，并跳出战斗界面
						self_unit.setAction((byte) 0);
						HudState.setState((byte) 14);
					}
					else
					{
						//逃跑失败，然后继续正常战斗
						if (self_unit.frame == 9)
						{
							HudState.addMessage(new String[]{"逃跑失败！"});
						}
						// On the last animation frame the unit is put back home and phase jumps to
						// 3. This skips the status step at phase 2, and the shared code below
						// carries phase on to the end-of-turn checks.
						if (self_unit.frame >= self_unit.frames.length - 1)
						{
							self_unit.setAction((byte) 0);
							self_unit.posX = self_unit.homeX;
							self_unit.posY = self_unit.homeY;
							phase = 3;
						}
					}
				}
			}
			break;
		}
		}
		// Once phase reaches 2, it rises by one on each call. Phase 2 itself runs once per action:
		// it tries to inflict the skill's status on every target, then clears statuses on the
		// first target by the skill's stage value.
		if (phase >= 2)
		{
			if (phase == 2)
			{
				Unit[] targets_temp = targets;
				Unit attacker = self_unit;
				BattleScene bs = this;
				for (int k = 0; k < targets_temp.length; k++)
				{
					if (bs.tryInflictStatus(targets_temp[k], bs.currentSkill))
					{
						// Slot 0 of the row holds the remaining turns and slot 1 holds the
						// strength. stats supplies the row index, the turn count and the
						// strength.
						targets_temp[k].status[bs.currentSkill.stats[0]][0] = bs.currentSkill.stats[3];
						targets_temp[k].status[bs.currentSkill.stats[0]][1] = bs.currentSkill.stats[2];
						if (bs.currentSkill.stats[0] == 2)
						{
							// For poison (row 2), the stored strength is recomputed rather than
							// taken from stats[2]: (attack - defense / 2) * (myValue - enemyValue)
							// / 100, floored at 1. Example: attack 100, defense 40, myValue 110
							// and enemyValue 10 give 80 * 100 / 100 = 80.
							int myValue = 100 + attacker.status[4][1] + attacker.powerBonus;
							int enemyValue = targets_temp[k].magicResist + targets_temp[k].status[5][1];
							targets_temp[k].status[bs.currentSkill.stats[0]][1] = (short) Math.max(((attacker.attack) - (targets_temp[k].defense / 2)) * (myValue - enemyValue) / 100, 1);
						}
					}
				}
				Game.clearStatus(currentSkill.stage, targets[0]);
			}
			phase++;
		}
		// From phase 8, outside the wrap-up, a follow-up is tried first and a counter only if no
		// follow-up fires. Either one restarts at phase 0. If neither fires, the wrap-up starts at
		// phase 10.
		if (!specialPhase && phase >= 8 && !tryFollowUpAttack(self_unit) && !tryCounterAttack(self_unit, targets))
		{
			followUpTriggered = false;
			specialPhase = true;
			phase = 10;
		}
		if (specialPhase)
		{
			// Wrap-up timeline: phase 10 gives HP regen, or jumps to 13 when there is none. Phase
			// 13 ticks row 4's turns, phase 15 gives MP regen or jumps to 20, phase 20 jumps to
			// 30, and phase 30 ends the turn. During a counter, regen goes to targets[0], the unit
			// whose turn it actually was.
			if (phase == 10)
			{
				restoreHealth(substituted ? targets[0] : self_unit, 13);
			}
			if (phase == 13 && self_unit.status[4][0] > 0)
			{
				self_unit.status[4][0]--;
			}
			if (phase == 15)
			{
				restoreMagic(substituted ? targets[0] : self_unit, 20);
			}
			if (phase == 20)
			{
				phase = 30;
			}
			if (phase == 30)
			{
				specialPhase = false;
				finishUnitTurn(self_unit);
			}
		}
	}

	/** 按模型类型取得靠近目标时的水平偏移 */
	private static byte getTypeOffset(byte effect_type)
	{
		// Returns the horizontal shift used when a unit steps up to a party target. Model types
		// not listed get 0.
		byte type_offset = 0;
		switch (effect_type)
		{
		case 0:
		case 2:
			type_offset = -25;
			break;
		case 1:
			type_offset = -10;
			break;
		case 3:
			type_offset = -60;
			break;
		case 4:
		case 18:
			type_offset = -30;
			break;
		case 5:
			type_offset = -40;
			break;
		case 6:
			type_offset = -20;
			break;
		case 7:
		case 9:
			type_offset = -60;
			break;
		case 8:
			type_offset = -35;
			break;
		case 10:
			type_offset = -75;
			break;
		case 11:
			type_offset = -20;
			break;
		case 12:
			type_offset = -45;
			break;
		case 13:
			type_offset = -50;
			break;
		case 14:
		case 16:
			type_offset = -35;
			break;
		case 15:
			type_offset = -20;
			break;
		case 17:
			type_offset = -25;
			break;
		}
		return type_offset;
	}

	/** 在技能命中帧结算伤害/治疗，并在下一帧显示数字 */
	private boolean applyEffects(Unit unit)
	{
		// Each hit frame applies its damage at actionFrame == payload[n], and its number appears
		// on the following frame. actionFrame goes up once per call, so this must be called
		// exactly once per update while the motion runs.
		for (int effectNum = 0; effectNum < currentSkill.payload.length; effectNum++)
		{
			// Every target takes entry effectNum on the same frame, so a multi-target skill lands
			// on all of them at once.
			if (actionFrame == currentSkill.payload[effectNum])
			{
				for (int i = 0; i < targets.length; i++)
				{
					// Kind 4 values go through applyHpChange, which adds them to HP. All other
					// kinds go through the damage path, with its misses, extra status effects,
					// gauge and life steal.
					if (currentSkill.kind == 4)
					{
						Unit targetUnit = targets[i];
						int damage = targets[i].damageValues[effectNum];
						// Only the last payload entry may finish off a unit, so a target at 0 HP
						// stays standing until the final hit of a multi-hit skill.
						boolean isLastEffect = effectNum == currentSkill.payload.length - 1;
						applyHpChange(targetUnit, damage, isLastEffect);
						Game.clearStatus(currentSkill.stage, targets[i]);
					}
					else
					{
						Unit targetUnit = targets[i];
						int damage = targets[i].damageValues[effectNum];
						boolean criticalHit = unit.criticalHit;
						boolean heavyHit = unit.heavyHit;
						boolean poisonHit = unit.poisonHit;
						boolean stunHit = unit.stunHit;
						// For the skill with this name, no regular hit counts as last. Its extra
						// ×4 damage arrives 38 frames after each hit frame, in the branch below,
						// and the last of those ends a unit brought down.
						boolean isLastEffect = !currentSkill.label.equals("月轮断空") && effectNum == currentSkill.payload.length - 1;
						applyPhysicalOrMagicDamage(criticalHit, heavyHit, poisonHit, stunHit, targetUnit, damage, isLastEffect, unit);
					}
					if (effectNum == 0)
					{
						// Rage is awarded only on the first hit frame. The attacker gains 5 rage
						// once, when a normal attack lands on its first target, and each target hit
						// gains 3 unless the motion is 4. Both are capped at maxRage.
						if (i == 0 && targets[effectNum].hit && currentSkill.kind == 1)
						{
							unit.rage += 5;
							unit.rage = (short) Math.min(unit.maxRage, unit.rage);
						}
						if (targets[i].hit && currentSkill.tier != 4)
						{
							targets[i].rage += 3;
							targets[i].rage = (short) Math.min(targets[i].maxRage, targets[i].rage);
						}
					}
				}
			}
			if (actionFrame == currentSkill.payload[effectNum] + 1)
			{
				byte i = 0;
				// Numbers are shown for every target that was hit. A miss already showed its own
				// mark.
				while (i < targets.length)
				{
					if (!targets[i].hit)
					{
						i++;
						continue;
					}
					// Variant 0 is a plain number, 1 the larger number used for critical or heavy
					// normal attacks, and 5 the heal-coloured number for kind 4. render reads
					// these variants.
					int vt = 0;
					if (currentSkill.kind == 4)
					{
						vt = 5;
					}
					else
					{
						if (unit.criticalHit || unit.heavyHit)
						{
							if (currentSkill.kind == 1)
							{
								vt = 1;
							}
						}
					}
					addEffect(Math.abs(targets[i].damageValues[effectNum]), vt, targets[i].posX, targets[i].posY);
					i++;
				}
			}
			else if (currentSkill.label.equals("月轮断空") && actionFrame == currentSkill.payload[effectNum] + 38)
			{
				byte i = 0;
				while (i < targets.length)
				{
					if (!targets[i].hit)
					{
						i++;
						continue;
					}
					// The delayed hit deals four times the stored value through a left shift, so
					// 25 becomes 100. It lowers HP directly, without the gauge, rage or life steal
					// that the regular hits apply.
					targets[i].hp -= (targets[i].damageValues[effectNum] << 2);
					// The last delayed hit is the skill's last hit, so it ends a unit brought down.
					if (targets[i].hp <= 0 && effectNum == currentSkill.payload.length - 1)
					{
						targets[i].hp = 0;
						targets[i].status = new short[8][2];
						if (targets[i].action != 4)
						{
							if (targets[i].isEnemy)
							{
								targets[i].moveTo(Game.random(10, 12), Game.randomIndex(20) * (Game.randomIndex(1) == 0 ? -1 : 1));
							}
							targets[i].setAction((byte) 4);
						}
					}
					int variantToUse;
					if (currentSkill.kind == 4 && currentSkill.stats == null)
					{
						variantToUse = 5;
					}
					else if ((unit.criticalHit || unit.heavyHit) && currentSkill.kind == 1)
					{
						variantToUse = 1;
					}
					else
					{
						variantToUse = 0;
					}
					addEffect(Math.abs(targets[i].damageValues[effectNum] << 2), variantToUse, targets[i].posX, targets[i].posY);
					i++;
				}
			}
		}
		actionFrame++;
		return true;
	}

	/** 处理物理/魔法攻击伤害、吸血、附加状态 */
	private void applyPhysicalOrMagicDamage(boolean criticalHit, boolean heavyHit, boolean poisonHit, boolean stunHit, Unit targetUnit, int d, boolean isLastEffect, Unit unit)
	{
		// A miss adds variant 6, drawn as a mark from image 9. Its value of 1 is only there
		// because addEffect drops zero values.
		if (!targetUnit.hit)
		{
			// 闪避
			addEffect(1, 6, targetUnit.posX, targetUnit.posY);
			return;
		}
		// Poison lasts 2 turns, with this hit's damage as its strength. State 5 later turns that
		// strength into the per-turn damage.
		if (poisonHit && !SpriteRenderer.rand(targetUnit.poisonResist))
		{
			// 中毒
			targetUnit.status[2][0] = 2;
			targetUnit.status[2][1] = (short) d;
		}
		// Stun lasts 2 turns. A stunned unit loses its turn in state 5 and cannot evade or
		// counter.
		if (stunHit && !SpriteRenderer.rand(targetUnit.stunResist))
		{
			// 昏迷
			targetUnit.status[3][0] = 2;
		}
		int t = Math.min(targetUnit.hp, d);
		targetUnit.hp -= d;
		if (targetUnit.rank != 1)
		{
			// The gauge grows by the share of max HP lost, on a 64 scale. t is the HP the hit takes,
			// so overkill counts only the HP that was left. Example: d 50 on 30 HP of 200 max adds
			// 30 * 64 / 200 = 9. Rank 1 units never build the gauge.
			targetUnit.damageGauge += (t << 6) / targetUnit.maxHp;
		}
		// A critical or heavy normal attack flashes the screen through Game.drawBlank.
		if ((criticalHit || heavyHit) && currentSkill.kind == 1)
		{
			Game.drawBlank(16711680, 350);
		}
		// 检测是否挂了
		if (targetUnit.hp <= 0 && isLastEffect)
		{
			targetUnit.hp = 0;
			targetUnit.status = new short[8][2];
			// Action 4 is the fallen pose. Checking for it first keeps an already fallen unit from
			// restarting that pose when a later hit lands.
			if (targetUnit.action != 4)
			{
				if (targetUnit.isEnemy)
				{
					targetUnit.moveTo(Game.random(10, 12), Game.randomIndex(20) * (Game.randomIndex(1) == 0 ? -1 : 1));
				}
				targetUnit.setAction((byte) 4);
			}
		}
		else
		{
			// A hit that does not finish the target plays the hurt action 2, or action 10 for the
			// named skill.
			targetUnit.setAction((byte) 2);
			if (currentSkill.label.equals("月轮断空"))
			{
				targetUnit.setAction((byte) 10);
			}
		}
		// 吸血
		if (currentSkill.kind == 1 && unit.lifeSteal != 0)
		{
			int drained = d * unit.lifeSteal / 100;
			unit.hp += drained;
			unit.hp = Math.min(unit.hp, unit.maxHp);
			addEffect(Math.abs(drained), 5, unit.posX + 10, unit.posY);
		}
	}

	/** 治疗类技能修改目标 HP */
	private void applyHpChange(Unit targetUnit, int d, boolean isLastEffect)
	{
		// A target that was not hit is skipped without any miss mark, unlike the damage path.
		if (!targetUnit.hit)
		{
			return;
		}
		targetUnit.hp += d;
		if (targetUnit.hp > targetUnit.maxHp)
		{
			targetUnit.hp = targetUnit.maxHp;
		}
		Game.clearStatus(currentSkill.stage, targetUnit);
		// A negative value is treated like damage: on the last payload entry it can finish the
		// unit, and otherwise the unit plays the hurt action.
		if (d < 0)
		{
			if (targetUnit.hp <= 0 && isLastEffect)
			{
				targetUnit.hp = 0;
				targetUnit.status = new short[8][2];
				if (targetUnit.action != 4)
				{
					if (targetUnit.isEnemy)
					{
						targetUnit.moveTo(Game.random(10, 12), Game.randomIndex(20) * (Game.randomIndex(1) == 0 ? -1 : 1));
					}
					targetUnit.setAction((byte) 4);
				}
			}
			else
			{
				targetUnit.setAction((byte) 2);
			}
		}
	}

	/** 判定技能附加状态是否生效 */
	private boolean tryInflictStatus(Unit unit, PlayerRecord skill)
	{
		// The status applies only if the skill defines stats and the target was hit and is alive.
		// The row must also be inactive, or its current strength no higher than the new one, so a
		// stronger effect already running is never replaced by a weaker one.
		if (skill.stats != null && unit.hit && (unit.status[currentSkill.stats[0]][0] == 0 || unit.status[currentSkill.stats[0]][1] <= currentSkill.stats[2]) && unit.hp > 0)
		{
			// The base chance is stats[1], reduced by poison resist for row 2 or stun resist for
			// row 3. Example: 60 against 25 resist leaves a 35 chance for SpriteRenderer.rand.
			int effect_success_rate = currentSkill.stats[1];
			switch (skill.stats[0])
			{
			case 2:
				effect_success_rate -= unit.poisonResist;
				break;
			case 3:
				effect_success_rate -= unit.stunResist;
				break;
			}
			if (SpriteRenderer.rand(effect_success_rate))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/** 判定攻击方是否触发追加攻击 */
	private boolean tryFollowUpAttack(Unit unit)
	{
		// A follow-up attack reuses the same targets. It recomputes damage and restarts the
		// animation from phase 0, and followUpTriggered stops it chaining more than once.
		if (!followUpTriggered && !substituted && currentSkill.kind == 1 && targets[0].hp > 0 && targets[0].hit && unit.comboRate != 0 && SpriteRenderer.rand(unit.comboRate))
		{
			followUpTriggered = true;
			computeDamageTargets(unit);
			phase = 0;
			actionFrame = 0;
			addEffect(1, 2, unit.posX, unit.posY);
			return true;
		}
		return false;
	}

	/** 判定被攻击方是否反击 */
	private boolean tryCounterAttack(Unit unit, Unit[] targets)
	{
		// A counter needs a normal attack that hit a first target which is still alive and not
		// stunned, plus a successful roll against that target's counterRate. It cannot follow a
		// follow-up or another counter.
		if (targets != null && !followUpTriggered && !substituted && currentSkill.kind == 1 && targets[0].hp > 0 && targets[0].hit && targets[0].counterRate != 0 && SpriteRenderer.rand(targets[0].counterRate) && targets[0].status[3][0] <= 0)
		{
			finishUnitTurn(unit);
			setState((byte) 6);
			substituted = true;
			// finishUnitTurn has already ended the attacker's turn. Adding 10 turns an enemy
			// target's index into a slot code, and the swap then makes the counterattacker the
			// actor and stores the original attacker's code in targetSlot.
			if ((activeSlot) < 10)
			{
				this.targetSlot += 10;
			}
			byte temp = this.activeSlot;
			this.activeSlot = targetSlot;
			targetSlot = temp;
			// The counterattacker uses its job's basic attack if it is a party member, or its
			// first skill if it is an enemy.
			loadSkill(activeSlot < 10 ? getBasicAttackSkill(ownUnits[activeSlot]) : enemyUnits[activeSlot - 10].skills[0]);
			this.targets = new Unit[1];
			this.targets[0] = unit;
			// Here targets is the parameter, the original target list, so targets[0] is the
			// counterattacker passed in as the attacker.
			computeDamageTargets(targets[0]);
			phase = 0;
			actionFrame = 0;
			addEffect(1, 3, targets[0].posX, targets[0].posY);
			return true;
		}
		return false;
	}

	/** 每回合回血 */
	private void restoreHealth(Unit self_unit, int result_null)
	{
		// Called from the wrap-up of skill and item actions, which both pass a phase to jump to.
		byte r_rate = self_unit.hpRegen;
		if ((self_unit.hp > 0) && (r_rate != 0))
		{
			// Regen is a percentage of max HP, floored at 1. Example: 5 with maxHp 300 heals 15,
			// and 1 with maxHp 50 would compute 0 but heals 1.
			short r = (short) Math.max(1, r_rate * self_unit.maxHp / 100);
			self_unit.hp += r;
			if (self_unit.hp > self_unit.maxHp)
			{
				self_unit.hp = self_unit.maxHp;
			}
			addEffect(Math.abs(r), 5, self_unit.posX + 10, self_unit.posY);
		}
		else
		{
			// With nothing to restore, phase jumps straight to the caller's next step, skipping
			// the display wait.
			BattleScene.phase = result_null;
		}
	}

	/** 每回合回魔 */
	private void restoreMagic(Unit cure_unit, int result_null)
	{
		if ((cure_unit.hp > 0) && (cure_unit.mpRegen != 0))
		{
			short r = (short) Math.max(1, cure_unit.mpRegen * cure_unit.maxSp / 100);
			cure_unit.sp += r;
			if (cure_unit.sp > cure_unit.maxSp)
			{
				cure_unit.sp = cure_unit.maxSp;
			}
			addEffect(Math.abs(r), 7, cure_unit.posX + 10, cure_unit.posY);
		}
		else
		{
			BattleScene.phase = result_null;
		}
	}

	/** 自动战斗：当前角色普通攻击一个随机的存活敌人 */
	private void attackRandomTarget()
	{
		// Auto-battle follows the same path as a manual confirm: it loads the basic attack, finds
		// a target, fills the stage and damage, then switches to state 6. Unlike a manual skill
		// confirm, no payCost call is made.
		loadSkill(getBasicAttackSkill(ownUnits[activeSlot]));
		BattleScene bs = this;
		do
		{
			// Redraws until a living enemy comes up, so this needs at least one living enemy.
			targetSlot = (byte) Game.randomIndex(bs.enemyUnits.length - 1);
		}
		while (bs.enemyUnits[targetSlot].hp <= 0);
		loadStage(skillType);
		computeDamageTargets(ownUnits[activeSlot]);
		setState((byte) 6);
		phase = 0;
	}

	/** 使用道具的动作流程（回复 HP/MP 后结束回合） */
	private void updateItemUse(Unit unit)
	{
		// Item timeline: pose at phase 0, a sprite per target at 9, the first restore at 14 and
		// the second at 18. Regen, the row 4 tick and MP regen follow at 26, 29 and 31, and the
		// turn ends at 37. Each call ends with phase++, so jumps set in a step take effect on the
		// next call.
		if (phase == 0)
		{
			changeUnitState(unit, (byte) 12);
		}
		// Idle pose and one sprite effect at each target's position, drawn at the target's foot
		// depth.
		if (phase == 9)
		{
			changeUnitState(unit, (byte) 0);
			for (int i = 0; i < targets.length; i++)
			{
				SpriteQueue.addEntry(targets[i].posX, targets[i].posY, 26, 0, targets[i].posY + 31);
			}
		}
		if (phase >= 14)
		{
			for (int i = 0; i < targets.length; i++)
			{
				if (phase == 14)
				{
					// The item's attack and defense fields feed Game.calcBase with the target's
					// maximum and heal bonus. Kinds 0, 2 and 4 restore HP, and kind 1 restores SP.
					switch (currentItem.kind)
					{
					case 0:
					{
						short r = (short) Game.calcBase(currentItem.attack, targets[i].maxHp, currentItem.defense, targets[i].healBonus);
						addEffect(r, 5, targets[i].posX, targets[i].posY);
						targets[i].hp += r;
						if (targets[i].hp > targets[i].maxHp)
						{
							targets[i].hp = targets[i].maxHp;
						}
						break;
					}
					case 1:
					{
						short r = (short) Game.calcBase(currentItem.attack, targets[i].maxSp, currentItem.defense, targets[i].healBonus);
						addEffect(r, 7, targets[i].posX, targets[i].posY);
						targets[i].sp += r;
						if (targets[i].sp > targets[i].maxSp)
						{
							targets[i].sp = targets[i].maxSp;
						}
						break;
					}
					case 2:
					{
						short r = (short) Game.calcBase(currentItem.attack, targets[i].maxHp, 0, targets[i].healBonus);
						addEffect(r, 5, targets[i].posX, targets[i].posY);
						targets[i].hp += r;
						if (targets[i].hp > targets[i].maxHp)
						{
							targets[i].hp = targets[i].maxHp;
						}
						break;
					}
					case 4:
					{
						short r = (short) Game.calcBase(currentItem.attack, targets[i].maxHp, currentItem.defense, targets[i].healBonus);
						addEffect(r, 5, targets[i].posX, targets[i].posY);
						// Kind 4 sets HP to the computed amount instead of adding to it, which is
						// what allows a fallen unit to be given HP again.
						targets[i].hp = r;
						if (targets[i].hp > targets[i].maxHp)
						{
							targets[i].hp = targets[i].maxHp;
						}
						break;
					}
					default:
						// Kinds without a first restore jump to 17. The trailing phase++ then
						// makes it 18, and the second-restore step sends non-kind-2 items on to 26
						// the same way.
						phase = 17;
						break;
					}
				}

				if (phase == 18)
				{
					switch (currentItem.kind)
					{
					case 2:
					{
						short r = (short) Game.calcBase(currentItem.defense, targets[i].maxSp, 0, targets[i].healBonus);
						addEffect(r, 7, targets[i].posX, targets[i].posY);
						targets[i].sp += r;
						if (targets[i].sp > targets[i].maxSp)
						{
							targets[i].sp = targets[i].maxSp;
						}
						break;
					}
					default:
						// Only kind 2 has a second restore, of SP from the defense field. Every
						// other kind skips to the regen steps.
						phase = 25;
						break;
					}
				}
				// The user's own regen and status tick come once, not once per target.
				if (phase == 26 && i == 0)
				{
					restoreHealth(substituted ? targets[0] : unit, 27);
				}
				if (phase == 29 && i == 0 && unit.status[4][0] > 0)
				{
					unit.status[4][0]--;
				}
				if (phase == 31 && i == 0)
				{
					restoreMagic(substituted ? targets[0] : unit, 32);
				}
				if (phase == 36)
				{
					phase = 37;
				}
			}
		}
		System.out.println("wait====" + phase);
		phase++;
		// Once the timeline ends, statuses on the first target are cleared by the item's grade
		// value before the turn ends.
		if (phase >= 37)
		{
			Game.clearStatus(currentItem.grade, targets[0]);
			finishUnitTurn(unit);
		}
	}

	/** 清除已经失效的状态 */
	private static void clearStatusArrays(Unit u)
	{
		// A row whose turn count has reached 0 also loses its strength. Without this, a spent
		// speed bonus would keep changing getSpeed.
		for (int i = 0; i < u.status.length; i++)
		{
			if (u.status[i][0] == 0)
			{
				u.status[i] = new short[2];
			}
		}
	}


	/** 战斗逻辑更新：行动顺序、敌方决策、状态结算与动作 */
	public final void update()
	{
		// Units animate on every call, even while skipAnimation or a running script holds the
		// state machine still.
		Game.updateShake();
		for (int i = 0; i < ownUnits.length; i++)
		{
			ownUnits[i].update();
		}
		for (int j = 0; j < enemyUnits.length; j++)
		{
			enemyUnits[j].update();
		}
		if (skipAnimation || ScriptRunner.running)
		{
			return;
		}
		switch (state)
		{
		case 0:
		{
			// Intro wait: ten calls counted in targetIndex while render shows the start message.
			targetIndex++;
			if (targetIndex >= 10)
			{
				setState((byte) 1);
			}
			break;
		}
		case 1:
		{
			// A new actor is chosen only while both sides still have a living unit. Otherwise
			// control falls through to the end-of-battle handling below.
			if (!isPlayerTeamDown())
			{
				boolean enemyDestroyed = true;
				for (int i = 0; i < enemyUnits.length; i++)
				{
					if (enemyUnits[i].hp > 0)
					{
						enemyDestroyed = false;
						break;
					}
				}
				if (!enemyDestroyed)
				{
					// Fallen units count as having acted. When every living unit on both sides has
					// acted, the round ends: roundCounter increases and all flags are cleared.
					boolean allActed = true;
					for (int i = 0; i < ownUnits.length; i++)
					{
						if (ownUnits[i].hasActed || ownUnits[i].hp <= 0)
						{
							continue;
						}
						allActed = false;
						break;
					}
					if (allActed)
					{
						for (int i = 0; i < enemyUnits.length; i++)
						{
							if (enemyUnits[i].hasActed || enemyUnits[i].hp <= 0)
							{
								continue;
							}
							allActed = false;
							break;
						}
					}
					if (allActed)
					{
						roundCounter++;
						for (int i = 0; i < ownUnits.length; i++)
						{
							ownUnits[i].hasActed = false;
						}
						for (int j = 0; j < enemyUnits.length; j++)
						{
							enemyUnits[j].hasActed = false;
						}
					}
					// 选出尚未行动且速度最快的单位
					byte actorSlot = 0;
					// Party units are scanned first, and an enemy replaces the pick only if it is
					// strictly faster, so ties go to the party and to the lower slot. Example:
					// party speeds {50, 60} against an enemy at 60 picks party slot 1.
					int speed = -1;
					for (int i = 0; i < ownUnits.length; i++)
					{
						if (!ownUnits[i].hasActed && ownUnits[i].hp > 0 && getSpeed(ownUnits[i]) > speed)
						{
							speed = getSpeed(ownUnits[i]);
							actorSlot = (byte) i;
						}
					}
					for (int j = 0; j < enemyUnits.length; j++)
					{
						if (!enemyUnits[j].hasActed && enemyUnits[j].hp > 0 && getSpeed(enemyUnits[j]) > speed)
						{
							speed = getSpeed(enemyUnits[j]);
							actorSlot = (byte) (j + 10);
						}
					}
					MapRenderer.resetScroll(0, 0);
					activeSlot = actorSlot;
					setState((byte) 5);
					phase = 0;
					break;
				}
			}
			// A wiped-out party opens popup menu 5 unless noMenu is set. Every other ending,
			// including a party wipe with noMenu, goes to the results state 10.
			if (isPlayerTeamDown() && !noMenu)
			{
				HudState.instance.popupMenu.open(5);
			}
			else
			{
				setState((byte) 10);
				phase = 0;
			}
			phase = 0;
			break;
		}
		case 2:
		{
			// In auto mode the attack is chosen without waiting for input. render also does this
			// in state 2, and whichever call comes first moves the state on to 6.
			if (autoMode)
			{
				attackRandomTarget();
			}
			break;
		}
		case 3:
		{
			byte actorIndex = (byte) (activeSlot - 10);
			Unit enemy = enemyUnits[actorIndex];
			BattleScene bs = this;
			byte skillChoice = 0;
			// Patterns 1 to 10 repeat on roundCounter cycles. Example for pattern 1: rounds 0, 7
			// and 14 use skill 2, rounds 3 and 5 use skill 1, and all others use skill 0.
			switch (enemy.aiPattern)
			{
			case 0:
				// Pattern 0 is random: the chance of using skill 1 is (15 + level / 3) out of the
				// range from random(0, 100). Example: level 30 gives a 25 threshold.
				skillChoice = (byte) (15 + enemy.level / 3) > Game.random(0, 100) ? (byte) 1 : (byte) 0;
				break;
			case 1:
				// roundCounter starts at 0 and rises once per full round, so the first round of
				// pattern 1 already uses skill 2.
				skillChoice = roundCounter % 7 == 0 ? (byte) 2 : (byte) (roundCounter % 7 == 3 || roundCounter % 7 == 5 ? 1 : 0);
				break;
			case 2:
				skillChoice = roundCounter % 5 == 0 || roundCounter % 5 == 2 ? (byte) 1 : (byte) (roundCounter % 5 == 4 ? 2 : 0);
				break;
			case 3:
				skillChoice = roundCounter % 5 == 1 || roundCounter % 5 == 4 ? (byte) 1 : (byte) (roundCounter % 5 == 2 ? 2 : 0);
				break;
			case 4:
				skillChoice = roundCounter % 5 == 0 || roundCounter % 5 == 2 ? (byte) 1 : (byte) 0;
				break;
			case 5:
				skillChoice = roundCounter % 7 == 0 || roundCounter % 7 == 5 ? (byte) 1 : (byte) (roundCounter % 7 == 2 ? 2 : 0);
				break;
			case 6:
				skillChoice = roundCounter % 3 == 1 ? (byte) 1 : (byte) 0;
				break;
			case 7:
				skillChoice = roundCounter % 5 == 0 ? (byte) 1 : (byte) (roundCounter % 5 == 2 || roundCounter % 5 == 4 ? 2 : 0);
				break;
			case 8:
				skillChoice = roundCounter % 3 == 0 || roundCounter % 3 == 2 ? (byte) 1 : (byte) 0;
				break;
			case 9:
				// Pattern 9 runs on a 14-round cycle. Rounds 0, 3 and 8 use skill 1, round 11
				// skill 2, rounds 2 and 6 skill 3, and the rest skill 0.
				skillChoice = roundCounter % 14 == 0 || roundCounter % 14 == 3 || roundCounter % 14 == 8 ? (byte) 1 : (byte) (roundCounter % 14 == 11 ? 2 : (roundCounter % 14 == 2 || roundCounter % 14 == 6 ? 3 : 0));
				break;
			case 10:
				skillChoice = roundCounter % 5 == 3 ? (byte) 1 : (byte) (roundCounter % 5 == 2 ? 2 : 0);
				break;
			}
			// An index beyond the enemy's skill list falls back to its first skill, after printing
			// a message.
			if (skillChoice > enemy.skills.length - 1)
			{
				System.out.println(enemy.name + " skillType: " + skillChoice + "   出错！！！");
				skillChoice = 0;
			}
			bs.loadSkill(enemy.skills[skillChoice]);
			bs.targetSlot = bs.pickTarget(bs.skillType);
			bs.loadStage(bs.skillType);
			bs.computeDamageTargets(enemyUnits[actorIndex]);
			phase = 0;
			bs.setState((byte) 6);
			break;
		}
		case 5:
		{
			Unit unit = activeSlot < 10 ? ownUnits[activeSlot] : enemyUnits[activeSlot - 10];
			BattleScene bs = this;
			// Start-of-turn steps: poison from phase 0 to 14 with damage at 4, stun display from
			// 15 to 21, and the turn decision at 22. A unit with no poison or no stun jumps past
			// that part.
			if (phase < 15)
			{
				if (unit.status[2][0] == 0)
				{
					phase = 15;
				}
				else
				{
					bs.showMessage(unit.name + "毒发");
					if (phase == 4)
					{
						Unit poison_target = unit;
						BattleScene bs_temp = bs;
						// The tick grows as turns run out: strength * (4 - turnsLeft) * 20 / 100.
						// Example: strength 50 deals 50 * 2 * 20 / 100 = 20 with 2 turns left,
						// then 30 with 1 left.
						short poison_damage = (short) ((poison_target.status[2][1]) * (4 - poison_target.status[2][0]) * (20) / 100);
						poison_target.hp -= poison_damage;
						bs_temp.addEffect(poison_damage, 0, poison_target.posX, poison_target.posY);
						changeUnitState(poison_target, (byte) 2);
						poison_target.status[2][0]--;
						if (poison_target.hp <= 0)
						{
							poison_target.moveTo(Game.random(10, 12), Game.randomIndex(20) * (Game.randomIndex(1) == 0 ? -1 : 1));
							changeUnitState(poison_target, (byte) 4);
							poison_target.hp = 0;
							// Death from poison ends the turn at once. finishUnitTurn puts the
							// state back to 1, so the remaining steps of this case have no further
							// effect on this turn.
							bs_temp.finishUnitTurn(poison_target);
						}
						else
						{
							changeUnitState(poison_target, (byte) 2);
						}
					}
				}
			}
			if (phase >= 15)
			{
				if (unit.status[3][0] > 0)
				{
					bs.showMessage(unit.name + "昏迷中");
				}
				else
				{
					phase = 22;
				}
			}
			if (phase >= 22)
			{
				// A stunned unit loses this turn and its stun count drops by one. The return skips
				// the phase++ below.
				if (unit.status[3][0] > 0)
				{
					unit.status[3][0]--;
					clearStatusArrays(unit);
					bs.finishUnitTurn(unit);
					return;
				}
				// Rows 5 and 6 tick down here at the start of the turn, while row 4 ticks in the
				// end-of-turn wrap-up.
				if (unit.status[5][0] > 0)
				{
					unit.status[5][0]--;
				}
				if (unit.status[6][0] > 0)
				{
					unit.status[6][0]--;
				}
				clearStatusArrays(unit);
				// Party units go to the command menu (state 2) and enemies to the AI (state 3).
				bs.setState(unit.isEnemy ? (byte) 3 : (byte) 2);
				phase = 0;
			}
			phase++;
			break;
		}
		case 6:
		{
			// activeSlot below 10 indexes ownUnits directly, and a higher value indexes enemyUnits
			// after subtracting 10.
			updateAction(activeSlot < 10 ? ownUnits[activeSlot] : enemyUnits[activeSlot - 10]);
			break;
		}
		case 8:
		{
			updateItemUse(ownUnits[activeSlot]);
			break;
		}
		}
	}

	/** 画面主绘制函数 */
	private void draw()
	{
		// 画背景
		Game.drawBlank(0, 10);
		// The battle backdrop is chosen by map index through tabIndices, so mapIndex must stay
		// within its three entries.
		SpriteRenderer.queueImage(tabIndices[Game.map.mapIndex], MapRenderer.viewX, MapRenderer.viewY, 20, (byte) 0, 10);
		SpriteRenderer.queueImage(12, MapRenderer.viewX, MapRenderer.viewY + MapRenderer.screenHeight, 36, (byte) 0, 620);
		SpriteRenderer.queueImage(12, MapRenderer.viewX + MapRenderer.screenWidth - 52, MapRenderer.viewY + MapRenderer.screenHeight, 36, (byte) 1, 620);
		SpriteRenderer.queueImage(11, MapRenderer.viewX + (MapRenderer.screenWidth - 213) / 2, MapRenderer.viewY + MapRenderer.screenHeight, 36, (byte) 0, 620);
		// While skipAnimation is set, only the backdrop and frame images are queued.
		if (skipAnimation)
		{
			return;
		}
		// “自动”闪字
		if (autoMode && HudState.frameCount % 6 < 3)
		{
			SpriteRenderer.queueOutlineText((byte) 4, "自动", MapRenderer.viewX + 120, MapRenderer.viewY + 50, 33, 0, 16711680, 9999);
		}
		// 画队伍UI
		int x = MapRenderer.viewX;
		int baseY = MapRenderer.viewY + MapRenderer.screenHeight - 66;
		// On HUD screen 21 the party panels are hidden, and showMessage is silenced in the same
		// way.
		if (HudState.screen == 21)
		{
			return;
		}
		if (state == 2)
		{
			Unit unit = ownUnits[activeSlot];
			// 战斗菜单中角色信息放大版
			for (int i = 0; i < 6; i++)
			{
				// Six command icons sit 23 pixels apart. The icon at menuIndex gets a highlight
				// and an animated face overlay.
				int iconX = x + 87 + i * 23;
				int iconY = baseY - 5 + 15;
				SpriteRenderer.queueImage(13, iconX, iconY, i * 22, 0, 23, 23, 20, (byte) 0, 620);
				if (i == menuIndex)
				{
					SpriteRenderer.queueImage(14, iconX, iconY, i * 22, 0, 23, 23, 20, (byte) 0, 620);
				}
				boolean flag = i == menuIndex;
				// The overlay cycles through three cells held for two frames each. In display mode
				// 4 it stays on the first cell.
				byte facesetIdx = new byte[]{0, 0, 1, 1, 2, 2}[HudState.frameCount % 6];
				if (HudState.displayMode == 4)
				{
					facesetIdx = 0;
				}
				if (flag)
				{
					SpriteRenderer.queueImage(15, iconX + 1, iconY + 1, facesetIdx * 21, 0, 21, 21, 20, (byte) 0, 620);
				}
			}
			int cy = baseY + 21 + 15;
			int bx = x + 101;

			// 画HP/MP条
			int[][] datas = {{0, 0, 122, 9}, {0, 9, 122, 9}, {0, 18, 118, 5}, {0, 23, 118, 5}};
			for (int i = 0; i < 2; i++)
			{
				SpriteRenderer.queueImage(10, bx, cy + i * 14, datas[i], 20, (byte) 0, 620);
				SpriteRenderer.queueImage(260, bx + 61 - 3, cy - 1 + i * 14, 60, 0, 6, 7, 20, (byte) 0, 621);
			}
			drawHpBar(bx + 2, cy + 2, unit, 118, 620);
			// The SP bar is sp * 118 / maxSp wide, at least 1 pixel when SP is above zero.
			// Example: 10 of 100 gives 11.
			SpriteRenderer.queueImage(10, bx + 2, cy + 2 + 14, 0, 23, unit.sp == 0 ? 0 : Math.max(1, unit.sp * 118 / unit.maxSp), 5, 20, (byte) 0, 620);
			// 画数值
			SpriteRenderer.queueNumber(unit.hp, 260, 0, bx + 53, cy - 1 + 7, 6, 7, -1, 1, 620);
			SpriteRenderer.queueNumber(unit.maxHp, 260, 0, bx + 63, cy - 1 + 7, 6, 7, -1, 3, 620);
			SpriteRenderer.queueNumber(unit.sp, 260, 0, bx + 53, cy - 1 + 21, 6, 7, -1, 1, 620);
			SpriteRenderer.queueNumber(unit.maxSp, 260, 0, bx + 63, cy - 1 + 21, 6, 7, -1, 3, 620);
			// The job portrait is hidden in auto mode. Job 2's portrait is drawn unmirrored, the
			// others mirrored.
			if (!autoMode)
			{
				// 画当前角色头像
				byte attribute = unit.jobType; // 职业
				int offset = 0;
				int imageID = 0;
				if (attribute == 0)
				{
					offset = 25;
					imageID = 125;
				}
				else if (attribute == 1)
				{
					offset = 24;
					imageID = 127;
				}
				else if (attribute == 2)
				{
					offset = 24;
					imageID = 128;
				}
				SpriteRenderer.queueImage(imageID, MapRenderer.viewX + offset - 25, MapRenderer.viewY + 1 + MapRenderer.screenHeight, 36, attribute == 2 ? (byte) 0 : (byte) 1, 620);
			}
			return;
		}
		// 战斗中队伍右下角角色信息
		for (int j = 0; j < ownUnits.length; j++)
		{
			byte id = ownUnits[j].jobType; // 职业id
			// Each party member gets a 66-by-32 box, with boxes 71 pixels apart, matching the
			// highlight rectangles drawn in drawTargets.
			int boxX = x + 16 + j * 71;
			int boxY = baseY + 6;
			// 画底框
			HudState.drawBox(1, boxX, boxY, 66, 32, 0, 0, 620);
			HudState.drawBox(1, boxX + 1, boxY + 1, 64, 30, 0, 3500700, 620);
			// 画头像
			int imageID = 0;
			byte[] row_col = null;
			switch (id)
			{
			case 0:
				imageID = 125;
				row_col = new byte[]{0, 23};
				break;
			case 1:
				imageID = 127;
				row_col = new byte[]{0, 26};
				break;
			case 2:
				imageID = 128;
				row_col = new byte[]{11, 23};
				break;
			default:
				System.out.println("出错，drawHeadBoxV（）-------");
				break;
			}
			if (row_col != null)
			{
				SpriteRenderer.queueImage(imageID, boxX + 1, boxY + 1, row_col[0], row_col[1], 64, 30, 20, id == 1 ? (byte) 1 : (byte) 0, 620);
			}
			Unit unit = ownUnits[j];
			// 画HP/MP条
			int cy = baseY + 6 + 35;
			int bx = x + 16 + j * 71 + 1;
			int[][] datas = {{0, 0, 32, 9}, {90, 0, 32, 9}, {0, 9, 32, 9}, {90, 9, 32, 9}, {0, 18, 30, 5},
					{88, 18, 30, 5}, {0, 23, 30, 5}, {88, 23, 30, 5}};
			for (int i = 0; i < 4; i++)
			{
				SpriteRenderer.queueImage(10, bx + (i % 2 == 1 ? 30 : 0), cy + 10 * (i / 2), datas[i], 20, (byte) 0, 620);
				SpriteRenderer.queueImage(260, bx + 61 - 3 - 30, cy - 1 + 10 * (i / 2), 60, 0, 6, 7, 20, (byte) 0, 621);
			}
			drawHpBar(bx + 2, cy + 2, unit, 58, 620);
			SpriteRenderer.queueImage(10, bx + 2, cy + 2 + 10, 0, 23, unit.sp == 0 ? 0 : Math.max(1, unit.sp * 58 / unit.maxSp), 5, 20, (byte) 0, 620);
			// 画数值
			SpriteRenderer.queueNumber(unit.hp, 260, 0, bx + 53 - 30, cy - 1 + 7, 6, 7, -1, 1, 620);
			SpriteRenderer.queueNumber(unit.maxHp, 260, 0, bx + 63 - 30, cy - 1 + 7, 6, 7, -1, 3, 620);
			SpriteRenderer.queueNumber(unit.sp, 260, 0, bx + 53 - 30, cy - 1 + 17, 6, 7, -1, 1, 620);
			SpriteRenderer.queueNumber(unit.maxSp, 260, 0, bx + 63 - 30, cy - 1 + 17, 6, 7, -1, 3, 620);
		}
	}

	/** 创建飘字/闪避/追击等临时效果 */
	private void addEffect(int value, int variant, int x, int y)
	{
		// Zero values are dropped. This is why marks such as a miss or a counter are added with
		// the value 1.
		if (value == 0)
		{
			return;
		}

		// The entry starts at frame 0 and at depth 9999, and render draws it at that depth plus
		// 32.
		effectQueue.addElement(new int[]{value, variant, x, y, 0, 9999});
	}

	/** 顶部通用提示面板 */
	private void showMessage(String text)
	{
		// The panel is queued again on every call, so a message shows only for as long as the
		// caller keeps calling.
		if (HudState.screen == 21)
		{
			return;
		}
		int d = 9999;
		HudState.drawPanel((short) 241, panel.frameStyle, MapRenderer.viewX + 36, MapRenderer.viewY + 5, 168, 26, 2261172, d);
		SpriteRenderer.queueText((byte) 4, text, MapRenderer.viewX + 120, MapRenderer.viewY + 17, 33, 16777215, d);
	}

	/** 当前行动单位的标记 */
	private void drawTurnMarker(int x, int y)
	{
		// frameCount % 9 / 3 gives 0, 1 or 2, so the marker cycles through three 27-pixel rows,
		// each held for three frames.
		SpriteRenderer.queueImage(8, x - 25, y + 8, 0, HudState.frameCount % 9 / 3 * 27, 49, 27, 36, (byte) 0, 31);
	}

	/** HP 条（低于三分之一时闪烁） */
	private static void drawHpBar(int x, int y, Unit unit, int w, int d)
	{
		// Example: HP 10 of 300 with w 118 gives 3 pixels. HP 1 gives 0, raised to 1 so a living
		// unit always shows some bar.
		int length_bar = unit.hp * w / unit.maxHp;
		if (unit.hp > 0)
		{
			length_bar = Math.max(1, length_bar);
		}
		// Below a third of max HP, the bar is drawn as a flat rectangle on two of every four
		// frames, which makes it flash.
		if (((HudState.frameCount % 4) >= 2) && unit.hp < (unit.maxHp / 3))
		{
			SpriteRenderer.queueRect((byte) 1, x, y, length_bar, 5, true, 20, 16758159, d);
		}
		else
		{
			SpriteRenderer.queueImage(10, x, y, 0, 18, length_bar, 5, 20, (byte) 0, d);
		}
	}

	/** 按目标类型批量绘制血条、选中框 */
	private void drawTargets(int cx, int cy, int targetType)
	{
		// Draws the cursors, the message and the highlight for the current target type while the
		// player picks a target in state 4. The case layout follows loadStage.
		int tx = MapRenderer.screenHeight - 66 + 6;
		int d = 620;
		drawTurnMarker(ownUnits[activeSlot].posX, ownUnits[activeSlot].posY);
		switch (targetType)
		{
		case 0:
		{
			showMessage(ownUnits[activeSlot].name);
			drawCursor(ownUnits[activeSlot].posX - 30, ownUnits[activeSlot].posY - 15, true);
			break;
		}
		case 1:
		case 7:
		{
			showMessage(ownUnits[targetIndex].name);
			drawCursor(ownUnits[targetIndex].posX - 30, ownUnits[targetIndex].posY - 15, true);
			// 我方选中框
			SpriteRenderer.queueRect((byte) 1, cx + 16 + (71 * targetIndex), cy + tx, 66, 32, false, 20, 2490366, d);
			break;
		}
		case 2:
		{
			// The pair markers follow the same slot-to-pair mapping as loadStage when three units
			// are alive. Otherwise every living unit is marked.
			showMessage("我方两目标");
			// 我方两目标
			if (countAlive(activeSlot < 10 ? ownUnits : enemyUnits) != 3)
			{
				for (int i = 0; i < ownUnits.length; i++)
				{
					if (ownUnits[i].hp <= 0)
					{
						continue;
					}
					drawCursor(ownUnits[i].posX + 30, ownUnits[i].posY - 15, false);
					SpriteRenderer.queueRect((byte) 1, cx + 16 + i * 71, cy + tx, 66, 32, false, 20, 2490366, d);
				}
			}
			else
			{
				if (targetIndex == 0 || targetIndex == 1)
				{
					drawCursor(ownUnits[targetIndex + 1].posX - 30, ownUnits[targetIndex + 1].posY - 15, true);
					SpriteRenderer.queueRect((byte) 1, cx + 16 + (71 * (targetIndex + 1)), cy + tx, 66, 32, false, 20, 2490366, d);
					drawCursor(ownUnits[targetIndex].posX - 30, ownUnits[targetIndex].posY - 15, true);
					SpriteRenderer.queueRect((byte) 1, cx + 16 + (71 * targetIndex), cy + tx, 66, 32, false, 20, 2490366, d);
				}
				if (targetIndex == 2)
				{
					drawCursor(ownUnits[0].posX - 30, ownUnits[0].posY - 15, true);
					SpriteRenderer.queueRect((byte) 1, cx + 16, cy + tx, 66, 32, false, 20, 2490366, d);
					drawCursor(ownUnits[2].posX - 30, ownUnits[2].posY - 15, true);
					SpriteRenderer.queueRect((byte) 1, cx + 16 + 142, cy + tx, 66, 32, false, 20, 2490366, d);
				}
			}
			break;
		}
		case 3:
		{
			showMessage("我方全体");
			// 我方全体
			for (int i = 0; i < ownUnits.length; i++)
			{
				if (ownUnits[i].hp <= 0)
				{
					continue;
				}
				drawCursor(ownUnits[i].posX - 30, ownUnits[i].posY - 15, true);
				SpriteRenderer.queueRect((byte) 1, cx + 16 + (71 * i), cy + tx, 66, 32, false, 20, 2490366, d);
			}
			break;
		}
		case 4:
		{
			// An enemy at level 0 or below is shown as level 60, matching drawUnitInfo.
			showMessage(enemyUnits[targetIndex].name + " " + (enemyUnits[targetIndex].level > 0 ? "" + enemyUnits[targetIndex].level : "60") + "级");
			// 画敌方血条
			drawUnitInfo(enemyUnits[targetIndex]);
			drawCursor(enemyUnits[targetIndex].posX + 30, enemyUnits[targetIndex].posY - 15, false);
			break;
		}
		case 5:
		{
			showMessage("敌方两目标");
			// 敌方两目标
			if (countAlive(activeSlot < 10 ? enemyUnits : ownUnits) != 3)
			{
				// 画敌方血条
				for (int i = 0; i < enemyUnits.length; i++)
				{
					if (enemyUnits[i].hp <= 0)
					{
						continue;
					}
					drawUnitInfo(enemyUnits[i]);
					drawCursor(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
				}
			}
			else
			{
				if (targetIndex == 0 || targetIndex == 1)
				{
					drawUnitInfo(enemyUnits[targetIndex + 1]);
					drawUnitInfo(enemyUnits[targetIndex]);
					drawCursor(enemyUnits[targetIndex + 1].posX + 30, enemyUnits[targetIndex + 1].posY - 15, false);
					drawCursor(enemyUnits[targetIndex].posX + 30, enemyUnits[targetIndex].posY - 15, false);
				}
				if (targetIndex == 2)
				{
					drawUnitInfo(enemyUnits[0]);
					drawUnitInfo(enemyUnits[2]);
					drawCursor(enemyUnits[0].posX + 30, enemyUnits[0].posY - 15, false);
					drawCursor(enemyUnits[2].posX + 30, enemyUnits[2].posY - 15, false);
				}
			}
			break;
		}
		case 6:
		{
			showMessage("敌方全体");
			// 敌方全体
			for (int i = 0; i < enemyUnits.length; i++)
			{
				if (enemyUnits[i].hp <= 0)
				{
					continue;
				}
				// 画敌方血条
				drawUnitInfo(enemyUnits[i]);
				drawCursor(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
			}
			break;
		}
		case 8:
		{
			showMessage("全部");
			// 全体
			for (int i = 0; i < enemyUnits.length; i++)
			{
				if (enemyUnits[i].hp <= 0)
				{
					continue;
				}
				drawCursor(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
			}
			for (int i = 0; i < ownUnits.length; i++)
			{
				if (ownUnits[i].hp <= 0)
				{
					continue;
				}
				drawCursor(ownUnits[i].posX - 30, ownUnits[i].posY - 15, true);
			}
			break;
		}
		}
	}

	/** 单位血条 + 文字信息 */
	private void drawUnitInfo(Unit unit)
	{
		// gap moves the name and bar vertically for certain model types, so they clear taller
		// sprites.
		int gap = unit.modelType != 7 && (unit.modelType < 11 || unit.modelType > 18 || unit.modelType == 14) ? 0 : -20;
		if (unit.modelType == 3)
		{
			gap = -10;
		}
		if (unit.modelType == 5)
		{
			gap = 15;
		}
		SpriteRenderer.queueOutlineText((byte) 4, unit.name, unit.posX + 5, unit.posY - 60 - HudState.fontHeight / 2 + gap, 33, 0, 16777215, unit.posY + 32);
		SpriteRenderer.queueRect((byte) 1, unit.posX - 23, unit.posY - 59 + gap - 1, 48, 4, true, 20, 9898000, unit.posY + 32);
		// With canFlee set, a single 48-pixel bar is drawn. Otherwise the bar is split into
		// thirds, each third drawn in its own colour layer.
		if (canFlee)
		{
			SpriteRenderer.queueImage(10, unit.posX - 24, unit.posY - 60 + gap, 9, 18, unit.hp <= 0 ? 0 : Math.max(1, unit.hp * 48 / unit.maxHp), 4, 20, (byte) 0, unit.posY + 32);
		}
		else
		{
			// HP条在1/3处分色
			if (unit.hp < unit.maxHp / 3)
			{
				SpriteRenderer.queueImage(10, unit.posX - 24 + 1, unit.posY - 60 + gap, 9, 18, unit.hp <= 0 ? 0 : Math.max(1, unit.hp * 48 / (unit.maxHp / 3)), 4, 20, (byte) 0, unit.posY + 32);
			}
			// Example: maxHp 300, so a third is 100 and two thirds 200. At HP 150 the first layer
			// is full and the next shows (150 - 100) * 48 / 100 = 24 pixels.
			if (unit.hp >= unit.maxHp / 3 && unit.hp < (unit.maxHp / 3 << 1))
			{
				SpriteRenderer.queueImage(10, unit.posX - 24 + 1, unit.posY - 60 + gap, 9, 18, 48, 4, 20, (byte) 0, unit.posY + 32);
				SpriteRenderer.queueImage(10, unit.posX - 24 + 1, unit.posY - 60 + gap, 9, 28, (unit.hp - (unit.maxHp / 3)) * 48 / ((unit.maxHp / 3 << 1) - (unit.maxHp / 3)), 4, 20, (byte) 0, unit.posY + 32);
			}
			if (unit.hp >= (unit.maxHp / 3 << 1))
			{
				SpriteRenderer.queueImage(10, unit.posX - 24 + 1, unit.posY - 60 + gap, 9, 28, 48, 4, 20, (byte) 0, unit.posY + 32);
				SpriteRenderer.queueImage(10, unit.posX - 24 + 1, unit.posY - 60 + gap, 9, 33, (unit.hp - (unit.maxHp / 3 << 1)) * 48 / (unit.maxHp - (unit.maxHp / 3 << 1)), 4, 20, (byte) 0, unit.posY + 32);
			}
		}
		SpriteRenderer.queueImage(260, unit.posX - 2, unit.posY - 48 + gap, 66, 0, 14, 7, 36, (byte) 0, unit.posY + 32);
		if (unit.level > 0)
		{
			SpriteRenderer.queueNumber(unit.level, 260, 0, unit.posX + 12, unit.posY - 48 + gap, 6, 7, 0, 3, unit.posY + 32);
		}
		else
		{
			SpriteRenderer.queueNumber(60, 260, 0, unit.posX + 12, unit.posY - 48 + gap, 6, 7, 0, 3, unit.posY + 32);
		}
	}

	/** 目标指示箭头 */
	private void drawCursor(int cx, int cy, boolean flag)
	{
		// 画箭头
		byte[] xdata = {0, 1, 2, 1};
		// The arrow bobs by 0, 1, 2 and 1 pixels over four frames, and flag mirrors it for party
		// targets.
		SpriteRenderer.queueImage(7, cx - 12 + xdata[HudState.frameCount % xdata.length], cy + 6, 36, flag ? (byte) 1 : (byte) 0, cy + 30 + 16);
	}

	/** 绘制道具列表 */
	public final void drawItemList(int flag, int d, int p, int g, int lw)
	{
		if (itemList == null)
		{
			return;
		}
		byte[] item;
		byte yy = 25;
		byte mul = 1;
		// Shows a window of up to five rows, starting at selectedIndex - cursorRow. onKey keeps
		// cursorRow within 0 to 4.
		int nums = Math.min(panel.selectedIndex - panel.cursorRow + 5, itemList.size());
		for (int i = panel.selectedIndex - panel.cursorRow; i < nums; i++)
		{
			item = (byte[]) itemList.elementAt(i);
			HudState.drawItemRow(flag, d + (i - panel.selectedIndex + panel.cursorRow) * yy * mul, p, Game.items[item[1]].label, item[0], i == panel.selectedIndex, lw);
		}
	}

	/** 查看所选道具的详细信息 */
	public final void confirmItem(int flag, int d, int p)
	{
		if (itemList.isEmpty())
		{
			return;
		}
		// The entry's three bytes go to showItemInfo, and focusState 3 switches the HUD to the
		// detail view.
		byte[] item = (byte[]) itemList.elementAt(panel.selectedIndex);
		panel.showItemInfo(item[0], item[1], item[2]);
		panel.focusState = 3;
	}


	/** 经验/金币结算界面 */
	private void draw_all()
	{
		// Runs on every render while state 10 lasts, so statuses stay cleared during the whole
		// results sequence.
		for (int i = 0; i < enemyUnits.length; i++) resetStatus(enemyUnits[i]);
		for (int i = 0; i < ownUnits.length; i++) resetStatus(ownUnits[i]);
		if (isPlayerTeamDown())
		{
			// 玩家团队全军覆没的情况（败北）
			showMessage("战斗失败！");
			// After ten calls the defeat ends: gameResult is chosen and control goes to HUD state
			// 14.
			targetIndex++;
			if (targetIndex >= 10)
			{
				targetIndex = 0;
				if (isAllPlayersDead())
					gameResult = 0;
				else
					gameResult = 2;
				HudState.setState((byte) 14);
			}
		}
		else
		{
			showMessage("战斗胜利！");
			// The reward panel: phase 0 pays once and builds the messages, later phases slide the
			// panel in, and a key press after phase 3 moves targetIndex on to the level-up stage.
			if (targetIndex == 0)
			{
				BattleScene battle_temp = this;
				// The experience multiplier is forced to 1 before every payout.
				this.expMultiplier = 1;
				if (phase == 0)
				{
					// Gold is the summed enemy gold times goldMultiplier. Example: 30 gold with
					// multiplier 2 adds 60.
					Game.gold += battle_temp.getTotalGold() * battle_temp.goldMultiplier;
					for (int i = 0; i < battle_temp.ownUnits.length; i++)
					{
						// Only living members below the level cap gain experience. Each gains the
						// full sum, not a share.
						if (battle_temp.ownUnits[i].hp > 0 && battle_temp.ownUnits[i].level < Unit.maxLevel)
						{
							battle_temp.ownUnits[i].exp += battle_temp.collectExp() * battle_temp.expMultiplier;
						}
					}
					messages = new String[]{"战斗胜利", "获得历练" + (battle_temp.collectExp() * battle_temp.expMultiplier) + "点", "获得金钱" + (battle_temp.getTotalGold() * battle_temp.goldMultiplier) + "金"};
				}
				else
				{
					showResultText();
				}
				phase++;
			}
			else if (targetIndex >= 1 && targetIndex < 50)
			{
				// Levels are handed out one at a time. Each key press moves targetIndex on and
				// resets phase, so handleLevelUp checks again for the next pending level.
				handleLevelUp();
			}
			else if (targetIndex == 51)
			{
				handleCardReward();
			}
		}
		// Stage 52 finishes a victory with gameResult 1.
		if (targetIndex >= 52)
		{
			phase = 0;
			gameResult = 1;
			HudState.setState((byte) 14);
		}
	}

	private static void resetStatus(Unit unit)
	{
		unit.status = new short[8][2];
	}

	/** 是否全队阵亡 */
	final boolean isAllPlayersDead()
	{
		for (int i = 0; i < ownUnits.length; i++)
		{
			if (ownUnits[i].hp > 0) return false;
		}
		return true;
	}

	/** 计算战斗胜利可获得的经验*/
	private short collectExp()
	{
		// Returns 0 once every party member is at the cap. Otherwise the sum of enemy experience,
		// kept in a short.
		short cap = 0;
		for (int i = 0; i < ownUnits.length; i++)
		{
			if (ownUnits[i].level == Unit.maxLevel)
				cap++;
		}
		if (ownUnits.length == cap)
			return (short) 0;
		short rewardXp = 0;
		for (int i = 0; i < enemyUnits.length; i++)
		{
			// Each partial sum is cast back to short, so a total above 32767 would wrap around.
			rewardXp = (short) (rewardXp + enemyUnits[i].exp);
		}
		return rewardXp;
	}

	/** 计算战斗胜利可获得的金钱*/
	private short getTotalGold()
	{
		short reward = 0;
		for (int i = 0; i < enemyUnits.length; i++)
		{
			reward = (short) (reward + enemyUnits[i].goldReward);
		}
		return reward;
	}

	/** 处理等级提升 */
	private void handleLevelUp()
	{
		// Phase 0 applies at most one level to one member and builds its message. Later phases
		// slide that message in, and once no member qualifies, messages stays null.
		if (phase == 0)
		{
			this.messages = null;
			for (int i = 0; i < ownUnits.length; i++)
			{
				if (ownUnits[i].exp >= ownUnits[i].expToNext && ownUnits[i].level < Unit.maxLevel)
				{
					BattleScene battle_temp = this;
					// The levels are snapshotted before the first level-up of the battle, so
					// handleCardReward can see how many levels were gained.
					if (!levelUpPending)
					{
						battle_temp.levelUpPending = true;
						for (int j = 0; j < battle_temp.ownUnits.length; j++) battle_temp.levelsBefore[j] = battle_temp.ownUnits[j].level;
					}
					ownUnits[i].exp -= ownUnits[i].expToNext;
					ownUnits[i].setLevel(++ownUnits[i].level);
					this.messages = new String[]{ownUnits[i].name + "升到" + ownUnits[i].level + "级"};
					if (ownUnits[i].level == Unit.maxLevel)
					{
						this.messages = new String[]{ownUnits[i].name + "升到满级" + ownUnits[i].level + "级"};
					}
					break;
				}
			}
		}
		else
		{
			// With no level-up left, the sequence moves to the card stage (51) if any level was
			// gained, or straight to the finish (52) otherwise.
			if (this.messages == null)
			{
				targetIndex = 52;
				if (levelUpPending)
					targetIndex = 51;
				phase = 0;
				return;
			}
			showResultText();
		}
		phase++;
	}

	/** 按升级数发放卡牌奖励 */
	private void handleCardReward()
	{
		int boxes = 0;
		if (phase == 0)
		{
			this.messages = null;
			for (int i = 0; i < ownUnits.length; i++)
			{
				if (ownUnits[i].level != levelsBefore[i])
				{
					if (ownUnits[i].level < 30)
					{
						// Cards per level gained are j / 5 + 2, or j / 5 + 1 when the member's
						// current level is 30 or more. Example: going from 4 to 6 gives 3 + 3 = 6
						// cards, and from 30 to 31 gives 6 + 1 = 7.
						for (int j = levelsBefore[i] + 1; j <= ownUnits[i].level; j++)
						{
							boxes += (j / 5) + 2;
						}
					}
					else
					{
						for (int j = levelsBefore[i] + 1; j <= ownUnits[i].level; j++)
						{
							boxes += (j / 5) + 1;
						}
					}
				}
			}
			if (boxes > 0)
			{
				this.messages = new String[]{"获得卡牌" + boxes + "张"};
				Game.cardCount += boxes;
			}
			// Clearing the flag lets the next battle take a fresh snapshot of levels.
			levelUpPending = false;
		}
		else
		{
			if (this.messages == null)
			{
				targetIndex = 52;
				phase = 0;
				return;
			}
			showResultText();
		}
		phase++;
	}

	/** 展示结算信息（从右侧分段滑入） */
	private void showResultText()
	{
		if (this.messages == null)
		{
			return;
		}
		int line_height = 20;
		int n = messages.length;
		// The panel is 7 pixels plus 20 per line tall, centred vertically.
		int height = 7 + n * line_height;
		short x = (short) ((MapRenderer.screenWidth - 168) / 2);
		short y = (short) ((MapRenderer.screenHeight - height) / 2);
		// The panel slides in from the right by half, a quarter, then an eighth of the space to
		// its left, and then stops. Example: screen width 240 puts x at 36, giving offsets of 102,
		// 51, 25 and 0 as phase goes from 0 to 3.
		int[] divs = {(MapRenderer.screenWidth - x) / 2, (MapRenderer.screenWidth - x) / 4, (MapRenderer.screenWidth - x) / 8, 0};
		int axis = Math.min(phase, 3);
		HudState.drawPanel((short) 241, panel.frameStyle, MapRenderer.viewX + x + divs[axis], MapRenderer.viewY + y, 168, height, 2261172, 9999);
		for (int i = 0; i < n; i++)
		{
			SpriteRenderer.queueText((byte) 4, messages[i], MapRenderer.viewX + x + 84 + divs[axis], MapRenderer.viewY + y + 13 + i * line_height, 33, 16777215, 9999);
		}
		// Stops at the last index, 3.
		scrollIndex++;
		if (scrollIndex >= divs.length) scrollIndex = divs.length - 1;
	}

	/** 战斗画面绘制 */
	public final void render()
	{
		// States 7, 9, 11 and 12 are full-screen menus, so the battlefield, effects and units are
		// not drawn under them.
		if (state != 7 && state != 9 && state != 11 && state != 12)
		{
			draw();
			// Each entry advances one frame per render. Removing an entry decrements i, so the
			// next entry is not skipped.
			for (int i = 0; i < effectQueue.size(); i++)
			{
				int[] item = (int[]) effectQueue.elementAt(i);
				switch (item[1])
				{
				case 0:
				case 5:
				case 7:
					{
						// Numbers are capped at 99999 to fit five digits.
						item[0] = Math.min(99999, item[0]);
						byte value = (byte) SpriteRenderer.damageLength(item[0]);
						// The width is 16 pixels per digit plus 1-pixel gaps, halved to centre the
						// number on the unit. Variant 5 draws in colour 1, variant 7 in colour 2,
						// and all others in colour 0.
						int w = value * 16 + (value - 1);
						int xpos = item[2] - (w) / 2 + animOffsets[0][item[4]];
						int col = item[1] == 5 ? 1 : item[1] == 7 ? 2 : 0;
						SpriteRenderer.queueNumber(item[0], 16, col, xpos, item[3] + animOffsets[1][item[4]], 16, 21, 1, 3, item[5] + 32);
						break;
					}
				case 1:
					{
						item[0] = Math.min(99999, item[0]);
						byte value = (byte) SpriteRenderer.damageLength(item[0]);
						int w = value * 20 + (value - 1);
						int xpos = item[2] - (w) / 2 + animOffsets[0][item[4]];
						SpriteRenderer.queueNumber(item[0], 17, 0, xpos, item[3] + animOffsets[1][item[4]], 20, 27, 1, 3, item[5] + 32);
						break;
					}
				case 2:
					SpriteRenderer.queueImage(9, item[2] - 22, item[3] + animOffsets[1][item[4]], 0, 0, 44, 23, 36, (byte) 0, item[5] + 32);
					break;
				case 3:
					SpriteRenderer.queueImage(9, item[2] - 22, item[3] + animOffsets[1][item[4]], 0, 23, 44, 23, 36, (byte) 0, item[5] + 32);
					break;
				case 6:
					SpriteRenderer.queueImage(9, item[2] - 22, item[3] + animOffsets[1][item[4]], 0, 46, 44, 23, 36, (byte) 0, item[5] + 32);
					break;
				}
				// When the frame index reaches the length of animOffsets row 0, the effect is
				// dropped.
				item[4]++;
				if (item[4] >= animOffsets[0].length)
				{
					effectQueue.removeElementAt(i);
					i--;
				}
			}
			for (int i = 0; i < enemyUnits.length; i++)
			{
				enemyUnits[i].draw();
			}
			for (int i = 0; i < ownUnits.length; i++)
			{
				ownUnits[i].draw();
			}
		}
		// A near-black overlay covers the field while skipAnimation holds the battle still.
		if (skipAnimation)
		{
			Game.drawBlank(0, 1);
		}
		SpriteQueue.update();
		BattleScene bs = this;
		switch (state)
		{
		case 0:
		{
			if (!skipAnimation)
			{
				bs.showMessage("战斗即将开始！");
			}
			break;
		}
		case 2:
		{
			// Auto mode also fires from render, so an auto attack starts on whichever of update or
			// render runs first in state 2.
			if (autoMode)
			{
				attackRandomTarget();
			}
			else
			{
				bs.drawTurnMarker(bs.ownUnits[bs.activeSlot].posX, bs.ownUnits[bs.activeSlot].posY);
				// 战斗菜单界面
				bs.showMessage(bs.ownUnits[bs.activeSlot].name + "行动中");
			}
			break;
		}
		case 4:
		{
			// Target selection is drawn only when state 4 was entered from the command menu, the
			// item list or the skill list.
			switch (previousState)
			{
			case 2:
			case 7:
			case 9:
			{
				drawTargets(MapRenderer.viewX, MapRenderer.viewY, skillType);
				break;
			}
			}
			break;
		}
		case 7:
		{
			panel.drawItemMenu(MapRenderer.viewX, MapRenderer.viewY, 1, 800);
			break;
		}
		case 9:
		{
			// Skill list screen: a window of six rows starting at skillCursor - cursorRow, with
			// the selected skill's description wrapped below it.
			Unit unit = bs.ownUnits[bs.activeSlot];
			int x = MapRenderer.viewX;
			int y = MapRenderer.viewY;
			int d = 800;
			HudState.drawBackdrop();
			// 框
			HudState.drawFrame(x, y, d);
			// 角色头像框
			HudState.drawFaceFrame(x + 4, y + 6, 11, d);
			// 血MP等
			bs.panel.drawMemberStats(x + 3, y + 52, d);
			// 技能列表框
			int listX = x + 6;
			int listY = y + 56;
			for (int i = 0; i < 6; i++)
			{
				bs.panel.drawSlot(listX, listY + i * 25, 211, 22, d);
			}
			if (unit.skills != null)
				bs.panel.drawSlotHighlight(listX, listY + bs.panel.cursorRow * 25, 211, 24, d);
			// 技能列表文字
			byte row = bs.panel.cursorRow;
			if (unit.skills != null)
			{
				// sp is the first visible skill, so cursor rows map to skill indexes from sp to sp
				// + 5.
				int sp = bs.panel.skillCursor - bs.panel.cursorRow;
				int m = Math.min(sp + 6, unit.skills.length);
				for (int i = sp; i < m; i++)
				{
					int xx = listX + 23 + (211 - 23 - 4 * HudState.fontHeight) / 2;
					int yy = listY + 2 + (20 - HudState.fontHeight) / 2 + 25 * (i - sp) + 3;
					SpriteRenderer.queueText((byte) 4, Game.skills[unit.skills[i]].label, xx, yy, 20, (i - sp == row) ? 16777215 : 9784111, d);
				}
			}
			HudState.drawScrollBar(listX + 211 + 7, listY, bs.panel.skillCursor, unit.skills == null ? 0 : unit.skills.length, 149, d);
			// 当前技能描述文字
			int descY = listY + 162 - 3;
			int descX = listX + 7;
			if (unit.skills != null)
			{
				byte dex = unit.skills[bs.panel.skillCursor];
				String[] ms = HudState.wrapText(Game.describeSkill(Game.skills[dex]), 11);
				for (int i = 0; i < ms.length; i++)
				{
					SpriteRenderer.queueText((byte) 4, ms[i], descX, descY + 12 + HudState.fontHeight / 2 + i * 24, 36, 16777215, d);
				}
			}
			HudState.drawSoftKeys(0, 1, false);
			break;
		}
		case 10:
		{
			draw_all();
			break;
		}
		case 11:
		{
			// 状态界面
			panel.drawShopMenu(MapRenderer.viewX, MapRenderer.viewY, 0, 800);
			break;
		}
		case 12:
		{
			// 状态界面
			panel.drawShopMenu(MapRenderer.viewX, MapRenderer.viewY, 0, 800);
			// 画数量选择
			panel.drawQuantityPicker(MapRenderer.viewX, MapRenderer.viewY, 810);
			break;
		}
		}
	}

	/** 按技能目标类型取得默认光标位置 */
	private int getTargetIndex()
	{
		// Sets the starting cursor for state 4. Types 0, 1, 3, 7 and 8 start on the acting party
		// member. Types 4 and 6 start on the first living enemy.
		switch (skillType)
		{
		case 0:
		case 1:
		case 3:
		case 7:
		case 8:
			return activeSlot;
		case 2:
		case 5:
			// n1 is the next living unit after n0, wrapping around. The pair returns the same
			// index that loadStage maps back to the pair: {0,1} gives 0, {1,2} gives 1 and {0,2}
			// gives 2. Any other pair, such as one survivor where n0 equals n1, gives 3.
			byte n0 = findAliveUnit(skillType == 5, 0);
			byte n1 = findAliveUnit(skillType == 5, findAliveUnit(skillType == 5, 0) + 1);
			if (n0 == 0 && n1 == 1)
			{
				return 0;
			}
			else if (n0 == 1 && n1 == 2)
			{
				return 1;
			}
			else if (n0 == 0 && n1 == 2)
			{
				return 2;
			}
			else
				return 3;
		// Type 6 starts on the first living enemy, although loadStage ignores the slot for that
		// type.
		case 4:
		case 6:
			return findAliveUnit(true, 0);
		}
		return 0;
	}

	/** 从指定下标起查找存活的单位（enemySide 为 false 时查找我方），到末尾后从头继续 */
	private byte findAliveUnit(boolean enemySide, int id)
	{
		// This requires at least one living unit on that side. If none is alive it keeps looping
		// and never returns. The search starts at id and wraps to 0 once.
		Unit[] team = enemySide ? enemyUnits : ownUnits;
		// Each pass scans from id to the end of the team, then id becomes 0 for the next pass.
		while (true)
		{
			for (int j = id; j < team.length; j++)
			{
				if (team[j].hp > 0)
				{
					return (byte) j;
				}
			}
			id = 0;
		}
	}

	/** 从背包中筛选战斗中可用的物品 */
	private void loadItems()
	{
		itemList = new Vector();
		itemIndexes = new Vector();
		if (Game.bagItems == null || Game.bagItems.isEmpty())
		{
			System.out.println("背包空");
			return;
		}
		// Bag entries are byte arrays whose [1] indexes Game.items. Only items in slot 2 or 3 are
		// offered, and their bag positions are kept in itemIndexes.
		for (int i = 0; i < Game.bagItems.size(); i++)
		{
			byte[] x_temp = (byte[]) Game.bagItems.elementAt(i);
			if (Game.items[x_temp[1]].slot == 2 || Game.items[x_temp[1]].slot == 3)
			{
				itemList.addElement(x_temp);
				itemIndexes.addElement(new Integer(i));
			}
		}
	}

	/** 判定光标能否移动到该目标 */
	private boolean isValidTarget(byte skillType, int targetIndex)
	{
		// Decides whether the up and down keys may move the cursor to this index. Area and self
		// types keep the cursor fixed. Types 1 and 2 need a living party member, type 7 any party
		// slot, and types 4 and 5 a living enemy.
		byte kind = skillType;
		switch (kind)
		{
		case 0:
		case 3:
		case 6:
		case 8:
			return false;
		case 1:
		case 2:
		{
			if (targetIndex >= 0 && targetIndex <= ownUnits.length - 1)
			{
				if (ownUnits[targetIndex].hp > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		case 7:
		{
			if (targetIndex >= 0 && targetIndex <= ownUnits.length - 1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		case 4:
		case 5:
		{
			if (targetIndex >= 0 && targetIndex <= enemyUnits.length - 1)
			{
				if (enemyUnits[targetIndex].hp > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		default:
		{
			return false;
		}
		}
	}

	/** 判定所选目标是否符合技能/道具的要求（复活类只能选阵亡者） */
	private boolean canUseOnTarget(byte skill_type, int target_index)
	{
		// Checked on confirm. Unlike isValidTarget, type 7 accepts only a fallen party member, and
		// the area types always pass.
		byte kind = skill_type;
		switch (kind)
		{
		case 0:
		case 2:
		case 3:
		case 6:
		case 5:
		case 8:
			return true;
		case 1:
			if (target_index >= 0 && target_index <= ownUnits.length - 1)
			{
				if (ownUnits[target_index].hp > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		case 4:
			if (target_index >= 0 && target_index <= enemyUnits.length - 1)
			{
				if (enemyUnits[target_index].hp > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		// Type 7 takes only a fallen ally, so a living ally is refused with the "目标不符合" message.
		case 7:
			if (target_index >= 0 && target_index <= ownUnits.length - 1)
			{
				if (ownUnits[target_index].hp <= 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		default:
		{
			return false;
		}
		}
	}

	/** 道具是否能对目标使用 */
	private boolean canUseItem(byte skill_type, int target_index)
	{
		byte[] item;
		item = (byte[]) itemList.elementAt(panel.selectedIndex);
		PlayerRecord consume = Game.items[item[1]];
		// Single-target items are checked against the chosen party slot, and party-wide items
		// (type 3) against the whole party. Every other type passes.
		if (skill_type == 1)
		{
			if (!game.canUseItem((byte) target_index, consume))
			{
				return false;
			}
		}
		else if (skill_type == 3)
		{
			if (!game.canUseItemOnParty(consume))
			{
				return false;
			}
		}
		return true;
	}

	/** 使用物品 */
	private void useItem()
	{
		byte[] item = (byte[]) itemList.elementAt(panel.selectedIndex);
		short itemID = ((Integer) itemIndexes.elementAt(panel.selectedIndex)).shortValue();
		// A stack of more than one goes through Game.setItemCount, and a stack of exactly one is
		// removed from the bag. A count of 0 changes nothing.
		if (item[0] > 1)
		{
			Game.setItemCount(1, (byte) 1, itemID);
		}
		else if (item[0] == 1)
		{
			Game.removeBagItem(itemID, (byte) 1);
		}
	}

	/** 载入所选道具并记录其目标类型 */
	private void loadItem(byte itemId)
	{
		currentItem = null;
		currentItem = new PlayerRecord(game);
		currentItem = Game.items[itemId];
		// The item's rank field serves as its target type, used the same way as a skill's target.
		skillType = currentItem.rank;
	}

	/** 按百分比减免数值（减免后至少为 1） */
	private static short applyReduction(int value, int received)
	{
		if (received == 0)
		{
			return ((short) value);
		}
		// Reduces value by a percentage, floored at 1. Example: 20 with 25 gives 15, and 1 with 90
		// computes 0 but returns 1. A reduction of 0 returns the value unchanged.
		return ((short) ((Math.max(1, value * (100 - received) / 100))));
	}

	/** 响应输入：菜单/目标/物品切换（-1/50 上，-2/56 下，-3/52 左，-4/54 右，-5/-6/53 确认，-7/-11 返回，48 自动） */
	public final void onKey(int key)
	{
		// Key 48 switches auto mode off in every state. In state 2 the toggle below then runs on
		// the already cleared flag, so pressing 48 there leaves auto mode on.
		if (key == 48) autoMode = false;
		switch (state)
		{
		case 2:
		{
			switch (key)
			{
			// Back resets the command cursor to the first icon.
			case -7:
				menuIndex = 0;
				break;
			case -6:
			case -5:
			case 53:
			{
				switch (menuIndex)
				{
				case 0:
					// The normal attack goes through target selection like any skill, and
					// getTargetIndex places the cursor after setState has zeroed it.
					loadSkill(getBasicAttackSkill(ownUnits[activeSlot]));
					// 普通攻击的特效
					currentSkill.hp = 30;
					setState((byte) 4);
					targetIndex = getTargetIndex();
					break;
				case 1:
				{
					// 技能
					if (ownUnits[activeSlot].skills == null || ownUnits[activeSlot].skills.length == 0)
					{
						HudState.addMessage(new String[]{"未学会任何技能！"});
						break;
					}
					panel.skillCursor = 0;
					panel.cursorRow = 0;
					panel.scrollOffset = 0;
					setState((byte) 9);
					break;
				}
				case 2:
				{
					// 道具
					loadItems();
					panel.itemCount = (short) itemList.size();
					panel.selectedIndex = 0;
					panel.cursorRow = 0;
					panel.scrollOffset = 0;
					HudState.listWidth = 100;
					setState((byte) 7);
					break;
				}
				case 3:
					// 状态
					panel.setShopEntries(new byte[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 15, 16});
					HudState.listWidth = 150;
					setState((byte) 11);
					break;
				case 4:
				{
					// 逃跑
					if (canFlee)
					{
						// Fleeing plays skill 16 straight away without choosing a target, and
						// escapeSucceeded is cleared so the roll in updateAction decides the
						// outcome afresh.
						loadSkill(16);
						setState((byte) 6);
						phase = 0;
						escapeSucceeded = false;
					}
					else
					{
						HudState.addMessage(new String[]{"不能逃跑！"});
					}
					break;
				}
				case 5:
					HudState.instance.popupMenu.open(6);
					break;
				}
				break;
			}
			case -4:
			case 54:
				menuIndex = (menuIndex) == 5 ? 5 : menuIndex + 1;
				break;
			case -3:
			case 52:
				menuIndex = (menuIndex) == 0 ? 0 : menuIndex - 1;
				break;
			case 48:
				autoMode = !autoMode;
				break;
			}
			break;
		}
		case 4:
		{
			switch (key)
			{
			case -11:
			case -7:
				setState(previousState);
				break;
			case -6:
			case -5:
			case 53:
				switch (previousState)
				{
				case 2:
				case 9:
					// The target is checked first, then the stage and damage are prepared and the
					// action starts. The skill's cost is paid only after the target is accepted.
					if (canUseOnTarget(skillType, targetIndex))
					{
						targetSlot = (byte) targetIndex;
						loadStage(skillType);
						computeDamageTargets(ownUnits[activeSlot]);
						setState((byte) 6);
						phase = 0;
						// payCost runs after computeDamageTargets, so the damage rolls are made
						// before the cost is deducted.
						game.payCost(ownUnits[activeSlot], currentSkill);
					}
					else
					{
						HudState.addMessage(new String[]{"目标不符合"});
					}
					break;
				// Items are checked for usability on the target first and for the target type
				// second. The item is consumed before its animation starts in state 8.
				case 7:
					if (!canUseItem(skillType, targetIndex))
					{
						break;
					}
					if (canUseOnTarget(skillType, targetIndex))
					{
						targetSlot = (byte) targetIndex;
						loadStage(skillType);
						phase = 0;
						useItem();
						setState((byte) 8);
					}
					else
					{
						HudState.addMessage(new String[]{"目标不符合"});
					}
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				// If the next index is not a valid target, the cursor tries one further, so it can
				// hop over one fallen unit. Example: with party slot 1 fallen, down moves from 0
				// to 2.
				if (isValidTarget(skillType, targetIndex + 1))
				{
					targetIndex++;
				}
				else if (isValidTarget(skillType, targetIndex + 2))
				{
					targetIndex = targetIndex + 2;
				}
				break;
			case -1:
			case 50:
				if (isValidTarget(skillType, targetIndex - 1))
				{
					targetIndex--;
				}
				else if (isValidTarget(skillType, targetIndex - 2))
				{
					targetIndex = targetIndex - 2;
				}
				break;
			}
			break;
		}
		// 道具菜单 / 状态菜单
		case 7:
		case 11:
		{
			switch (key)
			{
			case -11:
			case -7:
				if (state == 11)
					panel.shopEntries = null;
				setState((byte) 2);
				break;
			case -2:
			case 56:
				if (panel.itemCount == 0) break;
				// The list wraps around. Moving down from the last entry returns to the top, and
				// moving up from the first jumps to the bottom with cursorRow at min(count - 1,
				// 4), the last row of the five-row window.
				if (panel.selectedIndex == panel.itemCount - 1)
				{
					panel.selectedIndex = 0;
					panel.cursorRow = 0;
					break;
				}
				panel.selectedIndex = (short) Math.min(panel.itemCount - 1, panel.selectedIndex + 1);
				panel.cursorRow = (byte) Math.min(panel.cursorRow + 1, Math.min(panel.itemCount - 1, 4));
				break;
			case -1:
			case 50:
				if (panel.itemCount == 0) break;
				if (panel.selectedIndex == 0)
				{
					panel.selectedIndex = (short) (panel.itemCount - 1);
					panel.cursorRow = (byte) Math.min(panel.itemCount - 1, 4);
					break;
				}
				panel.selectedIndex = (short) (panel.selectedIndex == 0 ? 0 : panel.selectedIndex - 1);
				panel.cursorRow = (byte) Math.max(panel.cursorRow - 1, 0);
				break;
			case -6:
			case -5:
			case 53:
			{
				if (panel.itemCount == 0) break;
				if (state == 7)
				{
					byte[] y = (byte[]) itemList.elementAt(panel.selectedIndex);
					loadItem(y[1]);
					setState((byte) 4);
					break;
				}
				else if (state == 11)
				{
					// A status-menu entry whose first value is 0 cannot be opened. Any other entry
					// opens the quantity picker in state 12 with a quantity of 1.
					if (panel.shopEntries[panel.selectedIndex][0] == 0) break;
					panel.quantity = 1;
					setState((byte) 12);
				}
				break;
			}
			}
			break;
		}
		case 9:
		{
			switch (key)
			{
			case -11:
			case -7:
				setState((byte) 2);
				break;
			case -2:
			case 56:
				if (ownUnits[activeSlot].skills == null) break;
				panel.skillCursor = (byte) Math.min(ownUnits[activeSlot].skills.length - 1, panel.skillCursor + 1);
				panel.cursorRow = (byte) Math.min(panel.cursorRow + 1, Math.min(ownUnits[activeSlot].skills.length - 1, 5));
				break;
			case -1:
			case 50:
				if (ownUnits[activeSlot].skills == null) break;
				panel.skillCursor = (byte) (panel.skillCursor == 0 ? 0 : panel.skillCursor - 1);
				panel.cursorRow = (byte) (panel.cursorRow == 0 ? 0 : panel.cursorRow - 1);
				break;
			case -6:
			case -5:
			case 53:
			{
				if (ownUnits[activeSlot].skills == null) break;
				Unit unit = ownUnits[activeSlot];
				// If canCastSkill refuses, the reason is shown. Rage is checked first against the
				// skill's defense field, then SP against its attack field reduced by costCut
				// percent through applyReduction.
				panel.skillUsable = game.canCastSkill(unit, Game.skills[unit.skills[panel.skillCursor]], true);
				if (panel.skillUsable)
				{
					loadSkill(ownUnits[activeSlot].skills[panel.skillCursor]);
					setState((byte) 4);
					targetIndex = getTargetIndex();
				}
				else
				{
					if (ownUnits[activeSlot].rage < applyReduction(Game.skills[unit.skills[panel.skillCursor]].defense, 0))
					{
						HudState.addMessage(new String[]{"怒气不够"});
						break;
					}
					if (ownUnits[activeSlot].sp < applyReduction(Game.skills[unit.skills[panel.skillCursor]].attack, ownUnits[activeSlot].costCut))
					{
						HudState.addMessage(new String[]{"技力不够"});
						break;
					}
				}
				break;
			}
			}
			break;
		}
		case 10:
		{
			// A key press in the results state counts only after the panel has finished sliding in
			// (phase 3 or more). It moves to the next stage and restarts the slide.
			if (phase >= 3)
			{
				targetIndex++;
				phase = 0;
				scrollIndex = 0;
			}
			break;
		}
		case 12:
		{
			switch (key)
			{
			case -7:
				setState((byte) 11);
				break;
			case -6:
			case -5:
			case 53:
				panel.quantityConfirmed = true;
				break;
			case -4:
			case 54:
				// The quantity stays within 1 to 99: right and left change it by 1, and up and
				// down by 10.
				panel.quantity = (byte) Math.min(99, panel.quantity + 1);
				break;
			case -3:
			case 52:
				panel.quantity = (byte) Math.max(1, panel.quantity - 1);
				break;
			case -2:
			case 56:
				panel.quantity = (byte) Math.max(1, panel.quantity - 10);
				break;
			case -1:
			case 50:
				panel.quantity = (byte) Math.min(99, panel.quantity + 10);
				break;
			}
			break;
		}
		}
	}
}
