package no.dravivio.im.tplgy;

/** Topology specific error codes */
public interface TopologyErrors {
  /** base for this package */
  int BASE                     = 20000;
  /** offset for activation problems */
  int ACTIVATION_BASE         = BASE;
  /** Routing problems */
  int ROUTING_BASE            = BASE + 100;
  /** Problem with the NE */
  int NE_BASE                 = BASE + 200;
  /** Harvesting problems */
  int HARVEST_BASE            = BASE + 300;
  /** Persistence problems */
  int PERSISTENCE_BASE        = BASE + 400;
  /** general operation problems */
  int OPER_BASE               = BASE + 500;

  /** NOT ENOUGH STATION IDENTIFIERS */
  int ROUTING_NOT_ENOUGH_POINTS = ROUTING_BASE;
  /**
   * This code is 20101. Each area spans 100 codes from its base, so offsets must stay below 100 to
   * avoid running into the next area.
   */
  int ROUTING_NOT_VALID_POINT   = ROUTING_BASE + 1;
  int ROUTING_GENERAL_ERROR     = ROUTING_BASE + 2;


  /**
   * ACTIVATION_BASE equals BASE, so activation codes start at 20000, and this code is 20000
   * itself.
   */
  int ACTIVATION_FAILED_TO_CREATE_PROBLEM     = ACTIVATION_BASE;
  int ACTIVATION_NETWORK_INCONSISTENT  = ACTIVATION_BASE+1;
  int ACTIVATION_ROLLEDBACK       = ACTIVATION_BASE+ 2;
  /** CTP part of a connection on the NE */
  int ACTIVATION_PARTICIPATES_IN_CONNECTION = ACTIVATION_BASE + 3;


  /**
   * 20200, the first NE code.
   */
  int NE_UNABLE_TO_READ         = NE_BASE;

  int HARVEST_INIT_ERROR = HARVEST_BASE;
  /**
   * 20301.
   */
  int HARVEST_INTERRUPTED = HARVEST_BASE + 1;


  /** After successfull rollback, some error on cleaning the db occurred, this also occurs if persistence is disallowed */
  int PERSISTENCE_STORAGE_FAULT = PERSISTENCE_BASE;
  /**
   * 20401.
   */
  int PERSISTENCE_NOT_SUPPORTED = PERSISTENCE_BASE + 1;
  /** invalid persistence file identifier (missing identifier or duplicates) */
  int PERSISTENCE_CONFIG        = PERSISTENCE_BASE + 2;
  /** Related connections should have an associated instance in the database in order to be deleted */
  int PERSISTENCE_RELATION_CLEANUP       = PERSISTENCE_BASE + 3;

  /** Exception thrown by a delete operation (prevents protection of primary connection) */
  int CANNOT_DELETE_PROTECTING                 = OPER_BASE;
}
