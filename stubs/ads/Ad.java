// Stand-in for the ad network's ad type, which its listener callbacks pass back. Facebook calls no
// member of it.
package ads;

public interface Ad {
}
