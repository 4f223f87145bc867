class Sprite {
    public int speed;
    public int timer;
    public int count;
    public int layer;
    public int col;
    public int row;
    public int type;
    public boolean active;

    public Sprite() {}

    /**
     * Writes the frame into the shared map, so TileMap.instance must exist and be reset first.
     */
    public void place(int frame, int col, int row, int layer) {
        active = true;
        this.col = col;
        this.row = row;
        this.layer = layer;
        TileMap.instance.setTile(col, row, frame);
    }

    public void placeTyped(int frame, int type, int col, int row, int layer, int count) {
        this.type = type;
        this.count = count;
        place(frame, col, row, layer);
    }
}
