/*
 * Wraps a ServiceProblem and uses its displayMessage as the exception message.
 */
package com.zalmerex.vpn.data

class ServiceException(val problem: ServiceProblem) : Exception(problem.displayMessage)
