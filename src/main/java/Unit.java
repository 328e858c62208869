/**
 * One unit of a level: side 0 the hero, 1 an enemy; hp is 100 when full.
 */
public final class Unit {
    public int side;
    public int hp = 100;
    public int attack;

    public Unit(int side, int attack) {
        this.side = side;
        this.attack = attack;
    }
}
