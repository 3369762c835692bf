/*
 * Keeps one routing topology per app id and answers shortest-path queries over it. A static map
 * holds one instance per app id, and createInstance does not start the thread, so the caller must
 * start it. While running, the thread sends topology requests through the shared connector at a
 * fixed interval until terminate. Replies come in through inputTopology, which parses the JSON
 * into a new weighted directed multigraph and replaces both topologyGraph and dij, which the
 * vertex and path queries read.
 */
package VelvaDex.rsock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.DirectedWeightedMultigraph;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topology extends Thread{


    Logger logger = Logger.getLogger(this.getClass());

    private int topologyFetchInterval;
    private long lastRequestedTime;
    private boolean lastFetchReturned=true;
    private boolean isTerminated = false;
    private Thread topologyThread;

    private String appID;
    private long ttl;

    private String localGUID;

    private ResillientSocketDaemonConnector connector;

    /**
     * Each app's own graph: the latest topology parsed for this app id.
     */
    private DijkstraShortestPath dij;
    private Graph topologyGraph;
    /**
     * Registry keyed by app id, shared by all callers of createInstance and getInstance.
     */
    private static Map<String,Topology> appidToTopologyObj=new HashMap<>();

    /**
     * The first call for an app id wins; later calls return that instance and ignore their
     * interval, ttl, guid and connector.
     */
    public static Topology createInstance(int milliSec,String appid,long ttl, String localguid,
                                          ResillientSocketDaemonConnector connector)
    {if(appidToTopologyObj.containsKey(appid)) return appidToTopologyObj.get(appid);
        else {
        appidToTopologyObj.put(appid,new Topology(milliSec,appid,ttl, localguid, connector));
        return appidToTopologyObj.get(appid);
        }
    }

    public static Topology getInstance(String appID){
        if(appidToTopologyObj.containsKey(appID))return appidToTopologyObj.get(appID);
        else return null;
    }

    private Topology(int milliSec,String appid,long ttl, String localguid,
                     ResillientSocketDaemonConnector connector){
        topologyFetchInterval=milliSec;

        this.appID=appid;
        this.ttl=ttl;

        this.localGUID = localguid;

        this.connector = connector;
    }

     @Override
    public void run() {
         try {

             // Requests stop after terminate or interrupt; a failed request is logged and retried.
             while (!isTerminated) {
                 try {
                     this.connector.sendTopologyRequest(this.appID, new ResillientSocketAddressGUID(this.localGUID, ""));
                 } catch (IOException e) {
                     logger.log(Level.ERROR, "Topology request failed for appid " + this.appID + ": " + e);
                 }
                 // terminate's interrupt makes this sleep throw, which ends the loop through the
                 // outer catch.
                 sleep(topologyFetchInterval);
             }

         } catch (InterruptedException e) {
         }
    }

    public void inputTopology(String topologyStr){
        System.out.println("new topology fetched for appid " + this.appID + " : " + topologyStr);

        prepareGraph(topologyStr);
    }


    private void prepareGraph(String topologyStr) {
        try {
            JSONObject topologyJSON = new JSONObject(topologyStr);
            // The routes array must be present, or the JSONException leaves the previous graph in
            // place; its contents are not read.
            topologyJSON.getJSONArray("routes");
            JSONArray topologyJArray=topologyJSON.getJSONArray("topology");


            // A new graph is built for each reply, so a repeated lastHopIP and destinationIP pair
            // becomes parallel edges, and nothing carries over from the earlier topology.
            Graph g=new DirectedWeightedMultigraph<String, DefaultWeightedEdge>(DefaultWeightedEdge.class);

            for(int i=0;i<topologyJArray.length();i++){
                JSONObject node=topologyJArray.getJSONObject(i);
                String v1=node.getString("lastHopIP");
                String v2 = node.getString("destinationIP");
                double linkQuality=node.getDouble("linkQuality");
                // For example linkQuality 0.5 gives weight 2.0 and 0.25 gives 4.0; a quality of 0
                // gives positive infinity under double division.
                double edgeWeight=calculate_edge_weight(linkQuality);
                g.addVertex(v1);
                g.addVertex(v2);
                DefaultWeightedEdge e =(DefaultWeightedEdge) g.addEdge(v1,v2);
                g.setEdgeWeight(e,edgeWeight);
            }
            // Graph and Dijkstra instance are assigned only after every entry parsed, so any
            // caught exception keeps the previous pair.
            topologyGraph = g;
            dij=new DijkstraShortestPath(topologyGraph);
        }catch(JSONException e){}
        catch(IllegalArgumentException e){
        }
        catch(UnsupportedOperationException e){
        }
        catch(NullPointerException e){
        }
        // Records the parse attempt time whether or not parsing succeeded.
        lastRequestedTime=System.currentTimeMillis();

    }

    public Set<String> getVertices(){
        // Null until a topology has been parsed successfully.
        if(topologyGraph==null)return null;
        return topologyGraph.vertexSet();
    }
    public Graph getTopology(){ return topologyGraph;}
    public GraphPath getShortestPath(String v1, String v2){

        // Null or unknown vertex names return null; the JGraphT Dijkstra call also returns null
        // when no path links the two.
        if(v1==null || v2==null ||!topologyGraph.vertexSet().contains(v1) ||!topologyGraph.vertexSet().contains(v2)){
            return null;
        }
        GraphPath gp=dij.getPath(v1,v2);

        return gp;
    }

    public double getShortestPathWeight(String v1,String v2){
        // The weight is the sum of edge weights on the path, so edges of 2.0 and 4.0 give 6.0.
        return getShortestPath(v1,v2).getWeight();
    }

    // Better link quality gives a lower edge weight
    private double calculate_edge_weight(double linkQuality){
        return 1/linkQuality;
    }

    public void terminate(){
        this.isTerminated = true;
        // The flag ends the loop at its next check, and the interrupt cuts short a pending sleep
        // so the thread need not wait out the interval.
        this.interrupt();
    }

}
