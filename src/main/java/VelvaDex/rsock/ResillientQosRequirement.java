package VelvaDex.rsock;

/**
 * What an app asks of the daemon for its data: the ttl carried in each data packet.
 */
public class ResillientQosRequirement {

    public long ttl;

    public ResillientQosRequirement(long ttl) {
        this.ttl = ttl;
    }
}
