package org.madrid.app.services;

@Transactional(readOnly = true, rollbackFor = {ServiceException.class, RuntimeException.class})
@Service
class OrderServiceImpl { }

@Service
class UserServiceImpl { } // Noncompliant {{SJ074: Falta la anotación @Transactional en la implementación del servicio}}
