class Unit {
    public int mp;
    public int hp;
    public int levelExp;
    public int status;
    public int col;
    public int row;
    public int type;
    public boolean isAlive;

    public Unit() {}

    /**
     * Writes the unit's index into the shared map, so TileMap.instance must exist and be reset
     * first.
     */
    public void setup(int index, int col, int row, int status) {
        isAlive = true;
        this.col = col;
        this.row = row;
        this.status = status;
        TileMap.instance.setUnit(col, row, index);
    }

    public void setup(int index, int type, int col, int row, int status, int levelExp) {
        this.type = type;
        this.levelExp = levelExp;
        setup(index, col, row, status);
    }
}
