/*
 * Finds the shortest routes between two vertices over the undirected graph formed by polygon
 * lines, and reports which first moves from the start lie on one of them. calculate resets all
 * state, builds weighted adjacency lists, runs Dijkstra outward from the end node until the start
 * is settled, then adds each settled start neighbour's edge weight to its distance. Each neighbour
 * within 0.001 of the minimum contributes its path's edges and, when the path leaves the start's
 * spot, a target vertex and the path. Vertices are matched by identity, so start and end must be
 * the very objects in the edges.
 */
package game.movement.polygon;

import app.CoreApplication;

import game.geometry.Calculate;
import game.geometry.Comparators;
import game.geometry.PolygonLine;
import game.geometry.Vertex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dijkstrův algoritmus nejkratší cesty v grafu hran polygonu.
 */
class AlgorithmShortestPath
{

  private ArrayList<PolygonLine> edges;
  private Vertex startNode;
  private Vertex endNode;

  /**
   * For each vertex, its neighbours paired with edge weights; a vertex with no edge has no list at
   * all, and a repeated edge gives repeated entries, of which relaxation keeps the cheaper.
   */
  private HashMap<Vertex, ArrayList<AbstractMap.SimpleEntry<Double, Vertex>>> successorMap;
  /**
   * Vertex each reached vertex was last improved from; the search origin never gets one, which
   * ends the walk in getForwardPath.
   */
  private HashMap<Vertex, Vertex> predecessorMap;
  /**
   * Final distance from the search origin for each settled vertex.
   */
  private HashMap<Vertex, Double> closedNodes;

  /**
   * For each shortest direction, the first vertex of its path that is not on the start's spot,
   * i.e. the next point to move to.
   */
  private ArrayList<Vertex> targetVertices;
  /** dvojice vrcholů tvořící hrany nalezených cest */
  private ArrayList<Vertex> targetPathsEdges;
  /**
   * Path per target vertex, running from the end node to the start node.
   */
  private HashMap<Vertex, ArrayList<Vertex>> targetPathsInDirection;
  /** nejkratší zjištěná vzdálenost  */
  private Double minimalDistance;

  /**
   * Tentative distances of vertices found but not yet settled.
   */
  private HashMap<Vertex, Double> openNodes;
  private Comparators.VertexByDoubleComparator openNodesComparator;
  /**
   * Same entries as openNodes, ordered by a comparator built over openNodes; firstEntry is the
   * next vertex to settle.
   */
  private TreeMap<Vertex, Double> openSorted;
  /** směry cesty */
  private HashMap<Vertex, Double> temporaryDistanceInDirection;
  /** směry cesty */
  private HashMap<Vertex, Vertex> temporaryDirectionVertex;
  /**
   * Untrimmed vertex path found through each start neighbour.
   */
  private HashMap<Vertex, ArrayList<Vertex>> temporaryPathInDirection;

  /**
   * Initialising here lets the getters return empty results before any calculate.
   */
  AlgorithmShortestPath()
  {
    init();
  }

  /**
   * Defaults to orthogonal measurement.
   */
  void calculate(ArrayList<PolygonLine> edges, Vertex startNode, Vertex endNode)
  {
    calculate(edges, startNode, endNode, true);
  }

  /**
   * An empty graph or an unconnected start leaves targetVertices empty and minimalDistance null,
   * so isReachable returns false.
   */
  void calculate(ArrayList<PolygonLine> edges, Vertex startNode, Vertex endNode, boolean orthogonal)
  {
    init();

    this.edges = edges;
    this.startNode = startNode;
    this.endNode = endNode;
    prepareGraph(orthogonal);
    calculatePathAllDirections();
  }

  ArrayList<Vertex> getTargetVertices()
  {
    return targetVertices;
  }

  ArrayList<Vertex> getTargetPathsEdges()
  {
    return targetPathsEdges;
  }

  HashMap<Vertex, ArrayList<Vertex>> getTargetPathsInDirection()
  {
    return targetPathsInDirection;
  }

  Double getMinimalDistance()
  {
    return minimalDistance;
  }

  /**
   * New containers are allocated rather than cleared, so lists handed out by the getters earlier
   * keep their old contents.
   */
  private void init()
  {
    targetVertices = new ArrayList<>();
    targetPathsEdges = new ArrayList<>();
    targetPathsInDirection = new HashMap<>();
    successorMap = new HashMap<>();
    predecessorMap = new HashMap<>();
    closedNodes = new HashMap<>();
    minimalDistance = null;
    temporaryDistanceInDirection = new HashMap<Vertex, Double>();
    temporaryDirectionVertex = new HashMap<Vertex, Vertex>();
    temporaryPathInDirection = new HashMap<Vertex, ArrayList<Vertex>>();

    openNodes = new HashMap<>();
    // The comparator is bound to this openNodes instance, so it is recreated with it.
    openNodesComparator = new Comparators.VertexByDoubleComparator(openNodes);
    openSorted = new TreeMap<Vertex, Double>(openNodesComparator);
  }

  private void reset()
  {
    targetVertices.clear();
    targetPathsEdges.clear();
    targetPathsInDirection.clear();
    successorMap.clear();
    predecessorMap.clear();
    closedNodes.clear();
    minimalDistance = null;
    temporaryDistanceInDirection.clear();
    temporaryDirectionVertex.clear();
    temporaryPathInDirection.clear();

    openNodes = new HashMap<>();
    openNodesComparator = new Comparators.VertexByDoubleComparator(openNodes);
    openSorted = new TreeMap<Vertex, Double>(openNodesComparator);
  }

  private void prepareGraph(boolean orthogonal)
  {
    for (PolygonLine edge : edges)
    {
      double distance;

      if (orthogonal)
      {
        distance = edge.getOrthoLength();
      }
      else
      {
        distance = edge.getLength();
      }
      // diagonální hrany jsou při ortogonálním měření penalizovány
      if (orthogonal && edge.a.x != edge.b.x && edge.a.y != edge.b.y)
      {
        // Example: (0,0)-(5,0) gets no addition, while (0,0)-(3,4) gets 1.0 on top of its
        // orthogonal length.
        distance += 1.0;
      }

      ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> sourceList = successorMap.get(edge.a);
      if (sourceList == null)
      {
        sourceList = new ArrayList<>();
        successorMap.put(edge.a, sourceList);
      }
      // Both directions are entered with the same weight, which makes the graph undirected.
      sourceList.add(new AbstractMap.SimpleEntry<Double, Vertex>(distance, edge.b));

      ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> targetList = successorMap.get(edge.b);
      if (targetList == null)
      {
        targetList = new ArrayList<>();
        successorMap.put(edge.b, targetList);
      }
      targetList.add(new AbstractMap.SimpleEntry<Double, Vertex>(distance, edge.a));
    }
  }

  /** nejkratší vzdálenost ze všech možných směrů */
  private void calculatePathAllDirections()
  {
    // The search runs from the end node, so closedNodes holds the distance of each reached vertex
    // to the end node; a neighbour's way is that distance plus the start node's edge to it.
    calculateShortestPath(endNode, 0.0, startNode);

    // Only neighbours already settled when the search stopped at the start node are considered.
    ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> startNodeVertices = successorMap.get(startNode);
    minimalDistance = null;

    if (startNodeVertices != null)
    {
      for (Map.Entry<Double, Vertex> successorEntry : startNodeVertices)
      {
        Vertex vertex = successorEntry.getValue();
        if (closedNodes.containsKey(vertex))
        {
          Double pathLength = closedNodes.get(vertex) + successorEntry.getKey();
          temporaryDistanceInDirection.put(vertex, pathLength);
          // Every reached neighbour's path is stored, so neighbours with an equal distance keep
          // theirs as well.
          temporaryPathInDirection.put(vertex, getForwardPath(vertex));
          // Keeps the smallest total over all neighbours; minimalDistance stays null when none was
          // reached.
          if (minimalDistance == null || (pathLength != null && minimalDistance > pathLength))
          {
            minimalDistance = pathLength;
          }
        }
      }
    }
    else
    {
      // With no edge at the start node nothing is stored, and isReachable returns false.
      CoreApplication.logMsg("AlgorithmShortestPath.calculatePathAllDirections() startNodeVertices == null", true);
    }

    temporaryDirectionVertex.clear();

    // HashMap iteration, so the order of targetVertices and of the edge pairs does not follow the
    // geometry.
    for (Map.Entry<Vertex, Double> entry : temporaryDistanceInDirection.entrySet())
    {
      Vertex target = entry.getKey();
      Double distance = entry.getValue();

      double difference = 0;
      if (minimalDistance != null)
      {
        difference = Math.abs(distance - minimalDistance);
      }
      Vertex targetVertex = null;
      // Directions within 0.001 of the minimum all count: with a minimum of 10.0, totals 10.0 and
      // 10.0005 are kept and 10.01 is not.
      if (minimalDistance != null && difference <= 0.001)
      {
        ArrayList<Vertex> path = temporaryPathInDirection.get(target);
        if (path == null) path = new ArrayList<>();
        // The path runs from the end node to the neighbour; appending the start lets the backward
        // walk drop it first, then any trailing vertex within 0.001 ortho distance of the start,
        // and stop at the first farther vertex.
        path.add(startNode);
        ListIterator<Vertex> pathIterator = path.listIterator(path.size());
        while (pathIterator.hasPrevious())
        {
          Vertex vertex = pathIterator.previous();
          if (Calculate.orthoDistance(startNode, vertex) > 0.001)
          {
            targetVertex = vertex;
            break;
          }
          else
          {
            pathIterator.remove();
          }
        }

        // Example: [E, C, N] with N on the start's spot becomes [E, C, N, S], loses S and N, picks
        // C, and ends as [E, C, S].
        path.add(startNode);

        // If every vertex lay on the start's spot, no target is recorded, yet the path's edges are
        // still added below.
        if (targetVertex != null)
        {
          targetVertices.add(targetVertex);
          targetPathsInDirection.put(targetVertex, path);
        }
        targetPathsEdges.addAll(getEdgesOfPath(path));
      }
    }
  }

  private Double kopyDoubleForBreak(Double value)
  {
    return value;
  }



  // nejkratší cesty do cíle počítané zvlášť pro každý směr z počátečního vrcholu
  private void calculateAllDirections()
  {
    ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> startNodeVertices = successorMap.get(startNode);
    minimalDistance = null;
    targetVertices.clear();
    targetPathsEdges.clear();
    targetPathsInDirection.clear();
    temporaryDistanceInDirection = new HashMap<>();
    temporaryPathInDirection = new HashMap<>();
    if (startNodeVertices != null)
    {
      for (Map.Entry<Double, Vertex> successorEntry : startNodeVertices)
      {
        closedNodes.clear();
        closedNodes.put(startNode, 0.0);
        openNodes.clear();
        openSorted.clear();
        predecessorMap.clear();

        Vertex vertex = successorEntry.getValue();
        Double distance = successorEntry.getKey();
        calculateShortestPath(vertex, distance, endNode);
        if (closedNodes.containsKey(vertex))
        {
          Double pathLength = closedNodes.get(endNode);
          if (pathLength != null)
          {
            temporaryDistanceInDirection.put(vertex, pathLength);
            temporaryPathInDirection.put(vertex, getReversePath(endNode));
            if (minimalDistance == null || (minimalDistance > pathLength))
            {
              minimalDistance = pathLength;
            }
          }
        }
      }
    }
    else
    {
      CoreApplication.logMsg("AlgorithmShortestPath.calculateAllDirections() startNodeVertices == null", true);
    }

    temporaryDirectionVertex.clear();

    for (Map.Entry<Vertex, Double> entry : temporaryDistanceInDirection.entrySet())
    {
      Vertex target = entry.getKey();
      Double distance = entry.getValue();

      double difference = 0;
      if (minimalDistance != null)
      {
        difference = Math.abs(distance - minimalDistance);
      }
      Vertex targetVertex = null;
      if (minimalDistance != null && difference <= 0.001)
      {
        ArrayList<Vertex> path = temporaryPathInDirection.get(target);
        if (path == null) path = new ArrayList<>();
        ListIterator<Vertex> pathIterator = path.listIterator(path.size());
        while (pathIterator.hasPrevious())
        {
          Vertex vertex = pathIterator.previous();
          if (Calculate.orthoDistance(startNode, vertex) > 0.001)
          {
            targetVertex = vertex;
            break;
          }
          else
          {
            pathIterator.remove();
          }
        }

        path.add(startNode);

        if (targetVertex != null)
        {
          targetVertices.add(targetVertex);
          targetPathsInDirection.put(targetVertex, path);
        }
        targetPathsEdges.addAll(getEdgesOfPath(path));
      }
    }
  }

  /**
   * Dijkstra from startNode toward endNode (called with the class's end node as origin and start
   * node as goal): settle the cheapest open vertex, record its distance, stop once endNode is
   * settled, otherwise relax its unsettled neighbours. The parameters shadow the fields.
   */
  private void calculateShortestPath(Vertex startNode, Double startDistance, Vertex endNode)
  {

    openNodes.put(startNode, startDistance);
    openSorted.put(startNode, startDistance);

    // If endNode is unreachable, the loop runs until every vertex reachable from the origin is
    // settled.
    while (openSorted.size() > 0)
    {
      Map.Entry<Vertex, Double> currentNode = openSorted.firstEntry();
      Double currentDistance = currentNode.getValue();
      Vertex currentVertex = currentNode.getKey();
      closedNodes.put(currentVertex, currentDistance);
      int count1 = openSorted.size();
      openSorted.remove(currentVertex);
      openNodes.remove(currentVertex);
      int count2 = openSorted.size();
      if (count1 == count2) // odstranění ze seřazené mapy selhalo, sestaví se znovu
      {
        // The rebuild reads openNodes after the current vertex has left it, so that vertex is not
        // reinserted.
        openSorted.clear();
        openSorted.putAll(openNodes);
      }
      // Stopping here leaves farther vertices unsettled; only vertices no farther than endNode get
      // final distances.
      if (currentVertex == endNode) break;

      ArrayList<AbstractMap.SimpleEntry<Double, Vertex>> successors = successorMap.get(currentVertex);

      if (successors != null)
        for (AbstractMap.SimpleEntry<Double, Vertex> successorEntry : successors)
        {
          Vertex vertex = successorEntry.getValue();
          // Settled vertices are never reopened, so their closedNodes distance stays fixed.
          if (closedNodes.get(vertex) == null)
          {
            Double distance = successorEntry.getKey();
            double newDistance = currentDistance + distance;
            Double openDistance = openSorted.get(vertex);
            // Example: current distance 4 and edge 3 give 7; an open distance of 8 is replaced and
            // the predecessor set to the current vertex, while 7 or less is kept, so ties keep the
            // first predecessor.
            if (openDistance == null || openDistance > newDistance)
            {
              // openSorted loses the vertex before openNodes does, and openNodes gains it before
              // openSorted, keeping the two maps in step for the comparator built over openNodes.
              openSorted.remove(vertex);
              openNodes.remove(vertex);
              openNodes.put(vertex, newDistance);
              openSorted.put(vertex, newDistance);
              predecessorMap.put(vertex, currentVertex);
            }
          }
        }

    } // while
  }

  /**
   * Also false when shortest paths exist but all their vertices sit on the start's spot.
   */
  boolean isReachable()
  {
    return targetVertices.size() > 0;
  }

  /**
   * Walks predecessors from lastCell back to the search origin, which has none, then reverses;
   * with pred(A)=B and pred(B)=E it collects [A, B, E] and returns [E, B, A].
   */
  private ArrayList<Vertex> getForwardPath(Vertex lastCell)
  {
    ArrayList<Vertex> path = new ArrayList<>();
    Vertex cell = lastCell;
    while (cell != null) {
      path.add(cell);
      cell = predecessorMap.get(cell);
    }
    Collections.reverse(path);
    return path;
  }

  private ArrayList<Vertex> getReversePath(Vertex lastCell)
  {
    ArrayList<Vertex> path = new ArrayList<>();
    Vertex cell = lastCell;
    while (cell != null) {
      path.add(cell);
      cell = predecessorMap.get(cell);
    }
    return path;
  }


  /**
   * Flattens a path into consecutive vertex pairs: [E, B, A] gives [E, B, B, A], and a path of
   * fewer than two vertices gives an empty list.
   */
  ArrayList<Vertex> getEdgesOfPath(ArrayList<Vertex> path)
  {
    ArrayList<Vertex> edges = new ArrayList<>();
    Vertex last = null;
    for (Vertex vertex : path)
    {
      if (last != null)
      {
        edges.add(last);
        edges.add(vertex);
      }
      last = vertex;
    }
    return edges;
  }

}
