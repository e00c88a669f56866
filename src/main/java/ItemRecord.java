/**
 * Plain holder of item fields with no behaviour of its own.
 */
public class ItemRecord {
	byte kind;
	short weight;
	String label;
	byte tier;
	int count;
	byte flag;
	byte group;
}
