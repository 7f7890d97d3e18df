package com.lanvebex.knowledge_itfs;

public interface IKweObjectOperationsServices {
}
