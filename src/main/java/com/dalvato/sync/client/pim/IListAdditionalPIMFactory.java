package com.dalvato.sync.client.pim;

/**
 * Defining the behaviour of a PIM factory
 * to create additional PIM list
 */
public interface IListAdditionalPIMFactory {
  /**
   * @return a new ListIAdditionalPIM
   */
  ListIAdditionalPIM newListIAdditionalPIM();

  /**
   * @return a new ListIAccountPIM
   */
  ListIAccountPIM newListIAccountPIM();
}
