/**
 * One unit of a level: state 0 the hero, 1 an enemy; level is its HP, 100 when full.
 */
public final class Unit {
    public int state;
    public int level = 100;
    public int attack;

    public Unit(int state, int attack) {
        this.state = state;
        this.attack = attack;
    }
}
