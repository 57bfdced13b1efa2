/*
 * Marks GameScreen as the drawing side of the game and holds the table of script record types.
 */

/**
 * Level script records carry their type in values[0]; types 0 ... 169 exist.
 */
interface Drawable {
    /**
     * One slot per script record type. Its length bounds the type before Actor.typeFromSpec is
     * asked which sprite a record needs; the slots themselves are not read.
     */
    int[] typeTable = new int[170];
}
