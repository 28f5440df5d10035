/**
 * Tile map data with optional flipping/transformation when drawn.
 */
public class TileMap
{
    /**
     * Tiles are stored row by row, each row cols entries long, matching the order the first draw
     * consumes them.
     */
    private int rows = 0;
    private int cols = 0;
    private int[] tiles = null;
    private SpriteCanvas renderer = null;

    /** Builds a TileMap from a packed int array (rows, cols, tileIDs...). */
    public static TileMap fromArray( int[] src )
    {
        TileMap dst = new TileMap();
        // The header is read before the length check, so src needs at least two entries.
        dst.rows = src[0];
        dst.cols = src[1];

        // For example {2, 3, six ids} has length 8 and is accepted; any other length gives null.
        if ( src.length != 2 + dst.rows * dst.cols )
        {
            return null;
        }

        dst.tiles = new int[ dst.rows * dst.cols ];
        for ( int i = 0; i < dst.rows * dst.cols; i++ )
        {
            dst.tiles[ i ] = src[ i + 2 ];
        }

        return dst;
    }

    /** Associates a shared SpriteCanvas for tile rendering. */
    public void setRenderer( SpriteCanvas r )
    {
        this.renderer = r;
    }

    /** Renders the tilemap at (x,y) with optional horizontal/vertical flipping. */
    public void draw( short x, short y, int palette, boolean dropShadow, boolean flipH, boolean flipV )
    {
        // Index into tiles; it advances in storage order whatever the flips, so flipping changes
        // where each tile lands, not which tiles are read.
        int i = 0;

        int startRow = 0;
        int startCol = 0;
        int endRow = rows;
        int endCol = cols;
        int stepRow = 1;
        int stepCol = 1;

        // Rows step along x here, so flipH reverses them right to left; flipV reverses columns
        // along y.
        if ( flipH )
        {
            startRow = rows - 1;
            endRow = -1;
            stepRow = -1;
        }

        if ( flipV )
        {
            startCol = cols - 1;
            endCol = -1;
            stepCol = -1;
        }

        // An exception stops drawing at the failing tile, prints the trace and a marker line.
        try
        {
            for ( int row = startRow; row != endRow; row = row + stepRow )
            {
                for ( int col = startCol; col != endCol; col = col + stepCol )
                {
                    // The flip flags are also passed to getTransform for each tile.
                    short transform = renderer.getTransform( palette, dropShadow, 0, flipV, flipH, tiles[i] );

                    // Each tile is 8 units, scaled by 3/2 to 12 pixels; x 10 at row 2 gives (10 +
                    // 16) * 3 / 2 = 39, with integer division truncating.
                    renderer.drawSprite( transform, (short)( ( x + ( row<<3 ) ) * 3 / 2 ), (short)( ( y + ( col<<3 ) ) * 3 / 2 ), tiles[i] );
                    
                    i++;
                }
            }
        }
        catch ( Exception e )
        {e.printStackTrace();
            System.out.println( "draw6" );
        }
    }

    /**
     * Renders tiles picked through an index grid; when flipped horizontally
     * the grid column index is mirrored.
     */
    public void draw( short x, short y, int palette, boolean dropShadow, boolean flipH, boolean flipV, int rotation, int[][] mapData )
    {
        // Here the outer variable named col runs over 0..rows-1 and steps along x, and row runs
        // over 0..cols-1 along y.
        int startRow = 0;
        int startCol = 0;
        int endRow = rows;
        int endCol = cols;
        int stepRow = 1;
        int stepCol = 1;

        if ( flipH )
        {
            startRow = rows - 1;
            endRow = -1;
            stepRow = -1;
        }

        if ( flipV )
        {
            startCol = cols - 1;
            endCol = -1;
            stepCol = -1;
        }

        // When flipped, each column index becomes 2 - col, so col 0 reads mapData[row][2] and col
        // 2 reads mapData[row][0].
        if ( flipH )
        {
            for ( int col = startRow; col != endRow; col = col + stepRow )
            {
                for ( int row = startCol; row != endCol; row = row + stepCol )
                {
                    // Tiles are picked through mapData rather than in storage order, and rotation
                    // is passed through to the transform.
                    short transform = renderer.getTransform( palette, dropShadow, rotation, flipV, flipH, tiles[mapData[row][2 - col]] );
                    renderer.drawSprite( transform, (short)( ( x + ( col<<3 ) ) * 3 / 2 ), (short)( ( y + ( row<<3 ) ) * 3 / 2 ), tiles[mapData[row][2 - col]] );
                }
            }
        }
        else
        {
            for ( int col = startRow; col != endRow; col = col + stepRow )
            {
                for ( int row = startCol; row != endCol; row = row + stepCol )
                {
                    short transform = renderer.getTransform( palette, dropShadow, rotation, flipV, flipH, tiles[mapData[row][col]] );
                    renderer.drawSprite( transform, (short)( ( x + ( col<<3 ) ) * 3 / 2 ), (short)( ( y + ( row<<3 ) ) * 3 / 2 ), tiles[mapData[row][col]] );
                }
            }
        }
    }
}
