package com.brarilix.southbound;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Starts the library: new AnnotationConfigApplicationContext(SouthboundConfiguration.class).
 * Closing the context closes the cached device connections.
 */
@Configuration
@ComponentScan("com.brarilix.southbound")
public class SouthboundConfiguration {

  /**
   * The scheduler of the blocking JDBC and device work.
   */
  @Bean
  public Scheduler scheduler() {
    return Schedulers.boundedElastic();
  }
}
