import javax.microedition.lcdui.Graphics;

/**
 * Anything kept in the depth-sorted entity list: the towers, items and enemies on the board.
 * attach computes the depth key before the sorted insert, getDepth returns it.
 */
interface Actor {
    public void attach();

    public int getDepth();

    public int getX();

    public int getY();

    public void draw(Graphics g);
}
